package de.mitano.defiapp.model.defibrillator;

/**
 * Registration of a new defibrillator as entered in DefiAnmeldeDialog and sent by
 * DefiMeldenApi.sendDefiAnmeldung. All values are the form's texts.
 */
public class AnmeldeDefi {

    /**
     * Description of the place, e.g. "Foyer, next to the lift".
     */
    private String beschreibung;
    private String strasse;
    /**
     * House number.
     */
    private String hnr;
    private String plz;
    private String ort;
    /**
     * Longitude as text.
     */
    private String laenge;
    /**
     * Latitude as text.
     */
    private String breite;
    /**
     * The responsible emergency control centre.
     */
    private String leitstelle;
    /**
     * Contact person.
     */
    private String name;
    private String telefon;
    private String email;

    public AnmeldeDefi() {
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public String getStrasse() {
        return strasse;
    }

    public void setStrasse(String strasse) {
        this.strasse = strasse;
    }

    public String getHnr() {
        return hnr;
    }

    public void setHnr(String hnr) {
        this.hnr = hnr;
    }

    public String getPlz() {
        return plz;
    }

    public void setPlz(String plz) {
        this.plz = plz;
    }

    public String getOrt() {
        return ort;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }

    public String getLaenge() {
        return laenge;
    }

    public void setLaenge(String laenge) {
        this.laenge = laenge;
    }

    public String getBreite() {
        return breite;
    }

    public void setBreite(String breite) {
        this.breite = breite;
    }

    public String getLeitstelle() {
        return leitstelle;
    }

    public void setLeitstelle(String leitstelle) {
        this.leitstelle = leitstelle;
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
}
