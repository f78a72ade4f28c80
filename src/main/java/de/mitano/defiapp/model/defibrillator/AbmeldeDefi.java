package de.mitano.defiapp.model.defibrillator;

/**
 * Report about an existing defibrillator (e.g. removed or defective) as entered in
 * DefiAbmeldeDialog and sent by DefiMeldenApi.sendDefiAbmeldung.
 */
public class AbmeldeDefi {

    private String beschreibung;
    /**
     * Contact person.
     */
    private String name;
    private String telefon;
    private String email;
    /**
     * The reason chosen in the dialog's spinner.
     */
    private String reason;
    /**
     * Id of the reported defibrillator.
     */
    private int idDefi;

    public AbmeldeDefi() {
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getIdDefi() {
        return idDefi;
    }

    public void setIdDefi(int idDefi) {
        this.idDefi = idDefi;
    }

    @Override
    public String toString() {
        return "[AbmeldeDefi {beschreibung:" + beschreibung + " name:" + name + " telefon:" + telefon + " email:" + email + " reason:" + reason + " idDefi:" + idDefi + "}]";
    }
}
