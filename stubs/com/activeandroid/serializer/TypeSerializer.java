// Stand-in for ActiveAndroid (ORM, not served): com.activeandroid.serializer.TypeSerializer, the
// base of the app's serializers: converts a field type to a column type and back.
package com.activeandroid.serializer;

public abstract class TypeSerializer {

    /** the type of the model field */
    public abstract Class<?> getDeserializedType();

    /** the type stored in the column */
    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
