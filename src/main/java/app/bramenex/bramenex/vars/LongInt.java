/*
 * Plain holder pairing a Long tiempo with a String cuantos, with an empty constructor plus getters
 * and setters; both fields stay null until set.
 */
package app.bramenex.bramenex.vars;

public class LongInt {
    private Long tiempo;
    private String cuantos;

    public LongInt(){

    }

    public LongInt(Long tiempo, String cuantos) {
        this.tiempo = tiempo;
        this.cuantos = cuantos;
    }

    public Long getTiempo() {
        return tiempo;
    }

    public void setTiempo(Long tiempo) {
        this.tiempo = tiempo;
    }

    public String getCuantos() {
        return cuantos;
    }

    public void setCuantos(String cuantos) {
        this.cuantos = cuantos;
    }
}
