package funciones;

public class Funciones {

    //SERVIDORWeb, la página base es la siguiente
    public String SERVIDORWeb = "http://mapa-servidor.example/ws/";

    public String evento = "";


    //Version de la app.
    public String versionapp = "0.5";

    //Limpia el texto: quita espacios en los extremos, dobles espacios, comillas simples y asteriscos.
    public String checar(String valor){
        // A null valor throws NullPointerException here.
        valor = valor.trim();
        valor = valor.replaceAll(" {2,}", " ");
        valor = valor.replace("'", "");
        valor = valor.replace("*", "");
        return valor;
    }
}
