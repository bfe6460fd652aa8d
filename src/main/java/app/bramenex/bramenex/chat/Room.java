/*
 * Holds one room's values for RoomsList and its adapter to read. There are no setters, so changing
 * a room means building a new Room.
 */
package app.bramenex.bramenex.chat;

/**
 * One room (question or advice) of a product in RoomsList. Values keep the server's text;
 * lastFecha is already formatted for display and countNew is compared to "0" by the adapter.
 */
public class Room {
    private String idCom, fecha, lastFecha, titCom, ultMensaje, numMensajes, titleProd, idProd;
    private int tipoCom;
    private String creador, color, countNew, nick;
    /**
     * These default to empty strings, so a Room built with the shorter constructor returns ''
     * rather than null, and callers can compare the values with equals.
     */
    private String empresa = "", distribuidor = "", descripcion = "";

    /**
     * Thirteen-argument form, for rooms with no company, distributor or description.
     */
    public Room(String idCom, String fecha, String lastFecha, String titCom, String ultMensaje, String numMensajes,
                String titleProd, int tipoCom, String idProd, String creador, String color, String countNew, String nick) {
        this.idCom = idCom;
        this.fecha = fecha;
        this.lastFecha = lastFecha;
        this.titCom = titCom;
        this.ultMensaje = ultMensaje;
        this.numMensajes = numMensajes;
        this.titleProd = titleProd;
        this.tipoCom = tipoCom;
        this.idProd = idProd;
        this.creador = creador;
        this.color = color;
        this.countNew = countNew;
        this.nick = nick;
    }

    public Room(String idCom, String fecha, String lastFecha, String titCom, String ultMensaje, String numMensajes,
                String titleProd, int tipoCom, String idProd, String creador, String color, String countNew, String nick,
                String empresa, String distribuidor, String descripcion) {
        // Chains to the shorter constructor so both forms set the shared fields in one place, then
        // overwrites the three defaults. Passing null here replaces a '' default with null.
        this(idCom, fecha, lastFecha, titCom, ultMensaje, numMensajes, titleProd, tipoCom, idProd, creador, color, countNew, nick);
        this.empresa = empresa;
        this.distribuidor = distribuidor;
        this.descripcion = descripcion;
    }

    public String getIdCom() {
        return idCom;
    }

    public String getFecha() {
        return fecha;
    }

    public String getLastFecha() {
        return lastFecha;
    }

    public String getTitCom() {
        return titCom;
    }

    public String getTitleProd() {
        return titleProd;
    }

    public int getTipoCom() {
        return tipoCom;
    }

    public String getIdProd() {
        return idProd;
    }

    public String getCreador() {
        return creador;
    }

    public String getColor() {
        return color;
    }

    public String getCountNew() {
        return countNew;
    }

    public String getNick() {
        return nick;
    }

    public String getEmpresa() {
        return empresa;
    }

    public String getDistribuidor() {
        return distribuidor;
    }

    public String getDescripcion() {
        return descripcion;
    }
}
