/*
 * Loads two XML exports into a MySQL database. Rows from compro.xml go to table compro, keyed by
 * comprob and comadi, and rows from diario.xml go to table diario, keyed by comprob, comadi and
 * item. main loads the JDBC driver, opens one shared static connection, then runs the compro
 * loader before the diario loader. Each loader parses its file and reads each element's child text
 * through getTagValue. It then counts existing rows with the same key, inserting when there are
 * none and updating otherwise. An SQL error on a write is appended to ncError.txt and the loop
 * continues, while any other exception ends loading of that file.
 */
package fennoren;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FennoRen {

    /**
     * Single connection opened by coneccion() and shared by both loaders; it stays null if the
     * connection attempt fails, so each loader then stops at its first query inside its outer
     * catch.
     */
    private static Connection coneccion;
    /**
     * Text of the most recent failed write, built just before it is appended to ncError.txt; null
     * until the first failure.
     */
    private static String cError = null;
    /**
     * Key fields of the record being processed, held in static fields so the SQLException handlers
     * can add them to the logged message.
     */
    private static String cComprob;
    private static String cComAdi;

    /**
     * The driver must be loaded before the connection is opened, and both loaders need the
     * connection; each loader catches its own exceptions, so a failure in compro.xml does not stop
     * diario.xml from running.
     */
    public static void main(String[] args) {
        cargarDriver();
        coneccion();
        cargaXMLCompro();
        cargaXMLDiario();
    }

    private static void cargarDriver() {
        try {
            String controlador = "com.mysql.jdbc.Driver";
            // Class.forName runs the driver class's static initializer, which registers it with
            // DriverManager; failures are only logged, so the problem shows up later when
            // getConnection cannot find a driver.
            Class.forName(controlador).newInstance();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(FennoRen.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(FennoRen.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(FennoRen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void coneccion() {
        // Each setting can be overridden with the system properties fennoren.url, fennoren.usuario
        // and fennoren.contrasena, for example -Dfennoren.usuario=app; otherwise the built-in
        // defaults apply.
        String URL_bd = System.getProperty("fennoren.url", "jdbc:mysql://db.example:3306/sicg2011");
        String usuario = System.getProperty("fennoren.usuario", "root");
        String contrasena = System.getProperty("fennoren.contrasena", "CHANGE_ME");
        try {
            coneccion = DriverManager.getConnection(URL_bd, usuario, contrasena);
        } catch (SQLException ex) {
            Logger.getLogger(FennoRen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void cargaXMLCompro() {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File("compro.xml"));

            // Merges adjacent text nodes so that getTagValue, which reads only the first child
            // node, sees the whole text of each field.
            doc.getDocumentElement().normalize();
            // Matches compro elements at any depth in the document, not only direct children of
            // the root.
            NodeList listaTabla = doc.getElementsByTagName("compro");
            Node registro;

            for (int i = 0; i < listaTabla.getLength(); i++) {
                registro = listaTabla.item(i);

                if (registro.getNodeType() == Node.ELEMENT_NODE) {
                    Element elemento = (Element) registro;

                    cComprob = getTagValue("comprob", elemento);
                    cComAdi = getTagValue("comadi", elemento);
                    String cTipDoc = getTagValue("tipdoc", elemento);
                    String cFecha = getTagValue("fecha", elemento);
                    String cGlosa1 = getTagValue("glosa1", elemento);
                    String cGlosa2 = getTagValue("glosa2", elemento);
                    String cGlosa3 = getTagValue("glosa3", elemento);
                    String cGlosa4 = getTagValue("glosa4", elemento);
                    // Double.parseDouble ignores surrounding whitespace, so a value such as "
                    // 150.50 " becomes 150.5; text that is not a number throws and ends the whole
                    // file through the outer catch.
                    Double dTotDeb = Double.parseDouble(getTagValue("totdeb", elemento));
                    Double dTotHab = Double.parseDouble(getTagValue("tothab", elemento));
                    String cEstado = getTagValue("estado", elemento);

                    System.out.println("Nombre : " + cComprob + "  " + cComAdi);

                    // Looks up rows with the same comprob and comadi pair to decide between insert
                    // and update; an SQLException here is outside the inner try, so it also ends
                    // the file rather than being logged to ncError.txt.
                    PreparedStatement xCons = coneccion.prepareStatement("select * from compro WHERE comprob=? AND comadi = ?");
                    xCons.setString(1, cComprob);
                    xCons.setString(2, cComAdi);
                    ResultSet xRes = xCons.executeQuery();
                    String updateString;
                    // si el comprobante ya existe se actualiza, si no se inserta
                    int xI = 0;
                    // Only the number of matching rows is used, not their contents.
                    while (xRes.next()) {
                        xI++;
                    }
                    xCons.close();
                    try {
                        // Zero matches means a new record; one or more matches takes the update
                        // branch, which rewrites every row with that key.
                        if (xI == 0) {
                            try (PreparedStatement insercion = coneccion.prepareStatement("INSERT INTO compro (comprob,comadi,tipdoc,fecha,glosa1,glosa2,glosa3,glosa4,totdeb,tothab,estado) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                            insercion.setString(1, cComprob);
                            insercion.setString(2, cComAdi);
                            insercion.setString(3, cTipDoc);
                            insercion.setString(4, cFecha);
                            insercion.setString(5, cGlosa1);
                            insercion.setString(6, cGlosa2);
                            insercion.setString(7, cGlosa3);
                            insercion.setString(8, cGlosa4);
                            insercion.setDouble(9, dTotDeb);
                            insercion.setDouble(10, dTotHab);
                            insercion.setString(11, cEstado);
                            insercion.executeUpdate();
                            }
                        } else {
                            // The key columns comprob and comadi are only used in WHERE, so an
                            // update never moves a row to another key.
                            updateString = "UPDATE compro"
                                    + " SET tipdoc = ?"
                                    + ",fecha  = ?"
                                    + ",glosa1 = ?"
                                    + ",glosa2 = ?"
                                    + ",glosa3 = ?"
                                    + ",glosa4 = ?"
                                    + ",totdeb = ?"
                                    + ",tothab = ?"
                                    + ",estado = ?"
                                    + " WHERE comprob=? AND comadi = ?";
                            try (PreparedStatement actualizacion = coneccion.prepareStatement(updateString)) {
                            actualizacion.setString(1, cTipDoc);
                            actualizacion.setString(2, cFecha);
                            actualizacion.setString(3, cGlosa1);
                            actualizacion.setString(4, cGlosa2);
                            actualizacion.setString(5, cGlosa3);
                            actualizacion.setString(6, cGlosa4);
                            actualizacion.setDouble(7, dTotDeb);
                            actualizacion.setDouble(8, dTotHab);
                            actualizacion.setString(9, cEstado);
                            actualizacion.setString(10, cComprob);
                            actualizacion.setString(11, cComAdi);
                            actualizacion.executeUpdate();
                            }
                        }
                    } catch (SQLException ext) {
                        // The logged line is the driver's message followed directly by the
                        // comprob, two spaces and the comadi of the record that failed.
                        cError = ext.getMessage() + cComprob + "  " + cComAdi;
                        char[] buffer = new char[cError.length()];
                        cError.getChars(0, cError.length(), buffer, 0);
                        try {
                            // Opened in append mode, so errors from both loaders and from earlier
                            // runs accumulate in the same file.
                            FileWriter f0 = new FileWriter("ncError.txt", true);
                            for (int j = 0; j < buffer.length; j++) {
                                f0.write(buffer[j]);
                            }
                            f0.close();
                        } catch (IOException ex) {
                            Logger.getLogger(FennoRen.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached on parse errors, number format errors, lookup failures or a missing tag, and
            // leaves any remaining elements of the file unprocessed.
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first descendant named sTag, such as "0045" for
     * <comprob>0045</comprob>. If the tag is absent or has no child node, as with <glosa1/>, the
     * null item leads to a NullPointerException that ends the calling loader. The first child is
     * taken as it is, so for a child element rather than text the result is null.
     */
    private static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    private static void cargaXMLDiario() {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File("diario.xml"));

            doc.getDocumentElement().normalize();
            NodeList listaTabla = doc.getElementsByTagName("diario");
            Node registro;

            for (int i = 0; i < listaTabla.getLength(); i++) {
                registro = listaTabla.item(i);

                if (registro.getNodeType() == Node.ELEMENT_NODE) {
                    Element elemento = (Element) registro;

                    cComprob = getTagValue("comprob", elemento);
                    cComAdi = getTagValue("comadi", elemento);
                    // Integer.parseInt rejects surrounding whitespace, so the text is trimmed
                    // first; " 3 " becomes 3.
                    int iItem = Integer.parseInt(getTagValue("item", elemento).trim());
                    String cOrden = getTagValue("orden", elemento);
                    String cFecEmi = getTagValue("fecemi", elemento);
                    String cCuenta = getTagValue("cuenta", elemento);
                    String cTipo = getTagValue("tipo", elemento);
                    Double dMonto = Double.parseDouble(getTagValue("monto", elemento));
                    String cCodDep = getTagValue("coddep", elemento);
                    String cEstado = getTagValue("estado", elemento);

                    // Diario rows are identified by the document key plus the item number, so
                    // several items can share one comprob and comadi.
                    PreparedStatement xCons = coneccion.prepareStatement("select * from diario WHERE comprob=? AND comadi = ? AND item = ?");
                    xCons.setString(1, cComprob);
                    xCons.setString(2, cComAdi);
                    xCons.setInt(3, iItem);
                    ResultSet xRes = xCons.executeQuery();
                    String updateString;
                    // si el asiento ya existe se actualiza, si no se inserta
                    int xI = 0;
                    while (xRes.next()) {
                        xI++;
                    }
                    xCons.close();
                    try {
                        if (xI == 0) {
                            try (PreparedStatement insercion = coneccion.prepareStatement("INSERT INTO diario (comprob,comadi,item,orden,fecemi,cuenta,tipo,monto,coddep,estado) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                            insercion.setString(1, cComprob);
                            insercion.setString(2, cComAdi);
                            insercion.setInt(3, iItem);
                            insercion.setString(4, cOrden);
                            insercion.setString(5, cFecEmi);
                            insercion.setString(6, cCuenta);
                            insercion.setString(7, cTipo);
                            insercion.setDouble(8, dMonto);
                            insercion.setString(9, cCodDep);
                            insercion.setString(10, cEstado);
                            insercion.executeUpdate();
                            }
                        } else {
                            // item is set to the same value it is matched on, so the key stays
                            // unchanged while the other columns are replaced.
                            updateString = "UPDATE diario" 
                                    + " SET item   = ?"
                                    + ",orden  = ?"
                                    + ",fecemi = ?"
                                    + ",cuenta = ?"
                                    + ",tipo   = ?"
                                    + ",monto  =  ?"
                                    + ",coddep = ?"
                                    + ",estado = ?"
                                    + " WHERE comprob=? AND comadi = ? AND item = ?";
                            try (PreparedStatement actualizacion = coneccion.prepareStatement(updateString)) {
                            actualizacion.setInt(1, iItem);
                            actualizacion.setString(2, cOrden);
                            actualizacion.setString(3, cFecEmi);
                            actualizacion.setString(4, cCuenta);
                            actualizacion.setString(5, cTipo);
                            actualizacion.setDouble(6, dMonto);
                            actualizacion.setString(7, cCodDep);
                            actualizacion.setString(8, cEstado);
                            actualizacion.setString(9, cComprob);
                            actualizacion.setString(10, cComAdi);
                            actualizacion.setInt(11, iItem);
                            actualizacion.executeUpdate();
                            }
                        }
                    } catch (SQLException e) {
                        // Uses the same format and log file as the compro loader, so diario
                        // entries are told apart only by their message text and keys.
                        cError = e.getMessage() + cComprob + "  " + cComAdi;
                        char[] buffer = new char[cError.length()];
                        cError.getChars(0, cError.length(), buffer, 0);
                        try {
                            FileWriter f0 = new FileWriter("ncError.txt", true);
                            for (int j = 0; j < buffer.length; j++) {
                                f0.write(buffer[j]);
                            }
                            f0.close();
                        } catch (IOException ex) {
                            Logger.getLogger(FennoRen.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
