/*
 * Holds one row of the products list: a product id (also used as its barcode), title, image
 * reference, suggestion id and message count, all stored as strings.
 */
package app.bramenex.bramenex.productslist;

public class Products {
    private String idP;
    private String tit;
    private String image;
    private String idSugerencia;
    private String numMensajes;

    public Products(String idP, String tit, String image, String idSugerencia, String numMensajes) {
        this.idP = idP;
        this.tit = tit;
        this.image = image;
        this.idSugerencia = idSugerencia;
        this.numMensajes = numMensajes;
    }

    /**
     * The four-argument form leaves idSugerencia null.
     */
    public Products(String idP, String tit, String image, String numMensajes) {
        this.idP = idP;
        this.tit = tit;
        this.image = image;
        this.numMensajes = numMensajes;
    }

    public String getIdP() {
        return idP;
    }

    public void setIdP(String idP) {
        this.idP = idP;
    }

    public String getTit() {
        return tit;
    }

    public void setTit(String tit) {
        this.tit = tit;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIdSugerencia() {
        return idSugerencia;
    }

    public void setIdSugerencia(String idSugerencia) {
        this.idSugerencia = idSugerencia;
    }

    /**
     * Kept as text. The list adapter compares it with "0" to pick the row style, so it must be
     * non-null when the row is bound.
     */
    public String getNumMensajes() {
        return numMensajes;
    }

    public void setNumMensajes(String numMensajes) {
        this.numMensajes = numMensajes;
    }
}
