// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services): com.androidmapsextensions.MapFragment,
// a framework fragment holding one in-memory GoogleMap. Its view is blank (nothing is rendered);
// a tap on it goes to the map as a marker or map click.
package com.androidmapsextensions;

import android.annotation.NonNull;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    /** @return the blank map view (never null, unlike the framework default) */
    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater != null ? inflater.getContext() : getActivity();
        if (map == null) {
            map = new GoogleMap();
        }
        View view = new BlankMapView(context, map);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        map.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.setView(null);
        }
        super.onDestroyView();
    }

    /**
     * @return the map of this fragment, or null before its view was first created. The same map
     *         (with its markers) stays when the view is created again.
     */
    public GoogleMap getExtendedMap() {
        return map;
    }

    /** The blank map view: a tap (press and release without moving) is passed to the map. */
    private static final class BlankMapView extends View {

        private final GoogleMap map;
        private final int touchSlop;
        private float downX;
        private float downY;

        BlankMapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClickable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                        performClick();
                        map.onTap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
