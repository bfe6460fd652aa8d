package app.bramenex.bramenex.chat;

/**
 * One chat message of MessagesList, kept by Gson in the room's .bin file. fecha is the day as
 * Constants.sdfEE writes it (compared to tell a new day), millis the moment as Constants.sdf
 * writes it (the point to ask the server for newer messages from). dateState: 0 same day as the
 * previous message, 1 a new day starts, 3 a message of the system user "26", 4 a leave message
 * (author "D_" + user).
 */
public class Messages {
    private String idMes, autor, texto, fecha, pathFoto, pathVideo, tipo;
    private int dateState;
    private String millis, color, nick;
    private String empresa = "", distribuidor = "";

    public Messages(String idMes, String autor, String texto, String fecha, String pathFoto, String pathVideo,
                    String tipo, int dateState, String millis, String color, String nick) {
        this.idMes = idMes;
        this.autor = autor;
        this.texto = texto;
        this.fecha = fecha;
        this.pathFoto = pathFoto;
        this.pathVideo = pathVideo;
        this.tipo = tipo;
        this.dateState = dateState;
        this.millis = millis;
        this.color = color;
        this.nick = nick;
    }

    public Messages(String idMes, String autor, String texto, String fecha, String pathFoto, String pathVideo,
                    String tipo, int dateState, String millis, String color, String nick, String empresa, String distribuidor) {
        this(idMes, autor, texto, fecha, pathFoto, pathVideo, tipo, dateState, millis, color, nick);
        this.empresa = empresa;
        this.distribuidor = distribuidor;
    }

    public String getIdMes() {
        return idMes;
    }

    public String getAutor() {
        return autor;
    }

    public String getTexto() {
        return texto;
    }

    public String getFecha() {
        return fecha;
    }

    public String getPathFoto() {
        return pathFoto;
    }

    public int getDateState() {
        return dateState;
    }

    public String getMillis() {
        return millis;
    }

    public String getColor() {
        return color;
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
}
