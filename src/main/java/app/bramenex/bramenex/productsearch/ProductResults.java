/*
 * Holds one search result as eight plain strings, with a getter and setter for each. The
 * constructor stores values as given, with no checks or defaults, so nulls pass through to
 * callers. The adapter binds title, description and image to rows and sends code, type, brand,
 * author and ISBN to the server.
 */
package app.bramenex.bramenex.productsearch;

public class ProductResults {
    /**
     * Barcode as received; the adapter pads it to 13 digits only when saving a scan.
     */
    private String code;
    private String tit;
    private String description;
    /**
     * Read by the adapter as "" for no picture, "0" for none available, or otherwise an image URL.
     */
    private String image;
    /**
     * type and brand may be null; setProductoReal sends empty strings in that case.
     */
    private String type;
    private String brand;
    private String authorProd;
    private String ISBN;

    public ProductResults(String code, String tit, String description, String image, String type, String brand, String authorProd, String ISBN) {
        this.code = code;
        this.tit = tit;
        this.description = description;
        this.image = image;
        this.type = type;
        this.brand = brand;
        this.authorProd = authorProd;
        this.ISBN = ISBN;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getAuthorProd() {
        return authorProd;
    }

    public void setAuthorProd(String authorProd) {
        this.authorProd = authorProd;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTit() {
        return tit;
    }

    public void setTit(String tit) {
        this.tit = tit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
