package app.bramenex.bramenex.sugerencias;

/**
 * One item of a suggestion thread, as getManuals gives it, plus the thread title and product.
 * SugerenciasList keeps the list as Gson JSON.
 */
public class Sugerencias {
    private String id, texto, pathFoto, pathVideo, fecha, autor, tipo, titleSug, link, idB;

    public Sugerencias(String id, String texto, String pathFoto, String pathVideo, String fecha, String autor, String tipo, String titleSug, String link, String idB) {
        this.id = id;
        this.texto = texto;
        this.pathFoto = pathFoto;
        this.pathVideo = pathVideo;
        this.fecha = fecha;
        this.autor = autor;
        this.tipo = tipo;
        this.titleSug = titleSug;
        this.link = link;
        this.idB = idB;
    }

    public String getTexto() {
        return texto;
    }

    public String getPathFoto() {
        return pathFoto;
    }

    public String getPathVideo() {
        return pathVideo;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTitleSug() {
        return titleSug;
    }

    public String getLink() {
        return link;
    }

    public String getIdB() {
        return idB;
    }
}
