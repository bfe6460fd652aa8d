/*
 * Holds one communication entry as plain strings: its id, dates, title, barcode id, product title
 * and the countNew value stored in nuevo. The constructor sets every field except messages, which
 * stays null until setMessages is called. idCom has a getter but no setter, so it is fixed after
 * construction.
 */
package app.bramenex.bramenex.sugerencias;

public class Manual {
    private String idCom, fecha, lastFecha,tit,nuevo,messages,idB,titleP;

    /**
     * The argument order puts nuevo last, after idB and titleP, unlike the field order.
     * ManualsList passes countNew in that last position.
     */
    public Manual(String idCom, String fecha, String lastFecha, String tit, String idB, String titleP, String nuevo) {
        this.idCom = idCom;
        this.fecha = fecha;
        this.lastFecha = lastFecha;
        this.tit = tit;
        this.idB = idB;
        this.titleP = titleP;
        this.nuevo = nuevo;
    }

    public String getIdB() {
        return idB;
    }

    public void setIdB(String idB) {
        this.idB = idB;
    }

    public String getIdCom() {return idCom;}

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTit() {
        return tit;
    }

    public void setTit(String tit) {
        this.tit = tit;
    }

    public String getNuevo() {
        return nuevo;
    }

    public void setNuevo(String nuevo) {
        this.nuevo = nuevo;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public String getLastFecha() {
        return lastFecha;
    }

    public void setLastFecha(String lastFecha) {
        this.lastFecha = lastFecha;
    }

    public String getTitleP() {
        return titleP;
    }

    public void setTitleP(String titleP) {
        this.titleP = titleP;
    }
}
