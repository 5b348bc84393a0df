/*
 * Runs FennoRen.main end to end and checks the data it leaves in the compro and diario tables.
 * Each test writes compro.xml and/or diario.xml into the working folder, calls main, then reads
 * the tables back through filas as pipe-joined text. limpiar runs first and resets the tables and
 * files so that every test starts from the same state. The compro and diario helpers build the XML
 * records, and conectar supplies one connection setting, shared by setup and checks alike.
 */
package fennoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs FennoRen.main in the working folder that surefire gives it, against the local server that
 * db/setup.sh prepares, with the connection given through the fennoren.* settings.
 */
public class FennoRenTest {

    /**
     * Ordering by the key columns makes the row order in the expected strings independent of the
     * order in which main inserted the rows.
     */
    private static final String COMPRO_SQL = "select comprob,comadi,tipdoc,fecha,glosa1,glosa2,glosa3,glosa4,totdeb,tothab,estado from compro order by comprob,comadi";
    private static final String DIARIO_SQL = "select comprob,comadi,item,orden,fecemi,cuenta,tipo,monto,coddep,estado from diario order by comprob,comadi,item";

    @Before
    public void limpiar() throws Exception {
        try (Connection con = conectar(); Statement st = con.createStatement()) {
            st.executeUpdate("DELETE FROM compro");
            st.executeUpdate("DELETE FROM diario");
        }
        // compro.xml is deleted rather than emptied, so a test that never writes it runs main with
        // no compro file at all. ncError.txt is deleted so that the existence and append checks
        // see only this test's output.
        for (String archivo : new String[] {"compro.xml", "ncError.txt"}) {
            Files.deleteIfExists(Paths.get(archivo));
        }
        // diario.xml is left holding only its root element, so a test that writes only compro.xml
        // still gives main a diario file with zero records.
        escribir("diario.xml", "diarios");
    }

    @Test
    public void cargaCompro() throws Exception {
        escribir("compro.xml", "compros",
                compro("0001", "A", "2011-01-15", "Venta", "1500.50"),
                compro("0002", "A", "2011-01-20", "Pago", "300"));
        FennoRen.main(new String[0]);
        // Totals come back with two decimals: for example, "300" in the XML reads back as
        // "300.00".
        assertEquals("0001|A|ING|2011-01-15|Venta|g2|g3|g4|1500.50|1500.50|V\n"
                + "0002|A|ING|2011-01-20|Pago|g2|g3|g4|300.00|300.00|V\n", filas(COMPRO_SQL));

        // On the second run, the existing key 0002/A must take the new fecha, glosa1 and totals,
        // and 0002/B must be added. 0001 is absent from this file but must stay unchanged.
        escribir("compro.xml", "compros",
                compro("0002", "A", "2011-01-21", "Pago parcial", "350"),
                compro("0002", "B", "2011-01-22", "Nuevo", "10"));
        FennoRen.main(new String[0]);
        assertEquals("0001|A|ING|2011-01-15|Venta|g2|g3|g4|1500.50|1500.50|V\n"
                + "0002|A|ING|2011-01-21|Pago parcial|g2|g3|g4|350.00|350.00|V\n"
                + "0002|B|ING|2011-01-22|Nuevo|g2|g3|g4|10.00|10.00|V\n", filas(COMPRO_SQL));
        assertFalse(new File("ncError.txt").exists());
    }

    @Test
    public void cargaDiario() throws Exception {
        escribir("diario.xml", "diarios",
                diario("0001", "1", "1101", "1500.50"),
                diario("0001", "2", "4101", "1500.50"));
        FennoRen.main(new String[0]);
        assertEquals("0001|A|1|1|2011-01-15|1101|D|1500.50|01|V\n"
                + "0001|A|2|1|2011-01-15|4101|D|1500.50|01|V\n", filas(DIARIO_SQL));

        escribir("diario.xml", "diarios",
                diario("0001", "2", "4102", "99.99"),
                diario("0001", " 3 ", "5101", "7"));
        FennoRen.main(new String[0]);
        assertEquals("0001|A|1|1|2011-01-15|1101|D|1500.50|01|V\n"
                + "0001|A|2|1|2011-01-15|4102|D|99.99|01|V\n"
                + "0001|A|3|1|2011-01-15|5101|D|7.00|01|V\n", filas(DIARIO_SQL));
        assertFalse(new File("ncError.txt").exists());
    }

    @Test
    public void registroRechazadoVaANcError() throws Exception {
        // Month 13 is refused by the database, yet 0002 after it must still load, so a refused
        // record does not stop the records that follow.
        escribir("compro.xml", "compros",
                compro("0001", "A", "2011-13-45", "Fecha mala", "1"),
                compro("0002", "A", "2011-01-20", "Sigue", "2"));
        FennoRen.main(new String[0]);
        assertEquals("0002|A|ING|2011-01-20|Sigue|g2|g3|g4|2.00|2.00|V\n", filas(COMPRO_SQL));
        String error = new String(Files.readAllBytes(Paths.get("ncError.txt")), "UTF-8");
        // The pattern excludes any newline, so the file holds a single message with no line break.
        // It ends with comprob and comadi separated by two spaces.
        assertTrue(error, error.matches("[^\\n]*Incorrect date value: '2011-13-45' for column [^\\n]*fecha[^\\n]*0001  A"));

        // A second refusal is appended to the first.
        FennoRen.main(new String[0]);
        // compro.xml is still present, so the second run refuses 0001 again. Because the message
        // has no trailing newline, the two copies are joined directly.
        assertEquals(error + error, new String(Files.readAllBytes(Paths.get("ncError.txt")), "UTF-8"));
    }

    @Test
    public void sinComproSeCargaDiario() throws Exception {
        escribir("diario.xml", "diarios", diario("0001", "1", "1101", "5"));
        FennoRen.main(new String[0]);
        assertEquals("0001|A|1|1|2011-01-15|1101|D|5.00|01|V\n", filas(DIARIO_SQL));
    }

    @Test
    public void etiquetaFaltanteDetieneLosSiguientes() throws Exception {
        escribir("compro.xml", "compros",
                compro("0001", "A", "2011-01-15", "Antes", "1"),
                compro("0002", "A", "2011-01-15", "Sin estado", "2").replace("<estado>V</estado>", ""),
                compro("0003", "A", "2011-01-15", "Despues", "3"));
        FennoRen.main(new String[0]);
        assertEquals("0001|A|ING|2011-01-15|Antes|g2|g3|g4|1.00|1.00|V\n", filas(COMPRO_SQL));
    }

    private static String compro(String comprob, String comadi, String fecha, String glosa1, String total) {
        return "<compro><comprob>" + comprob + "</comprob><comadi>" + comadi + "</comadi><tipdoc>ING</tipdoc>"
                + "<fecha>" + fecha + "</fecha><glosa1>" + glosa1 + "</glosa1><glosa2>g2</glosa2><glosa3>g3</glosa3>"
                + "<glosa4>g4</glosa4><totdeb>" + total + "</totdeb><tothab>" + total + "</tothab><estado>V</estado></compro>";
    }

    private static String diario(String comprob, String item, String cuenta, String monto) {
        return "<diario><comprob>" + comprob + "</comprob><comadi>A</comadi><item>" + item + "</item><orden>1</orden>"
                + "<fecemi>2011-01-15</fecemi><cuenta>" + cuenta + "</cuenta><tipo>D</tipo><monto>" + monto + "</monto>"
                + "<coddep>01</coddep><estado>V</estado></diario>";
    }

    private static void escribir(String archivo, String raiz, String... registros) throws Exception {
        // Overwrites any earlier file and joins the records with no whitespace inside the root
        // element.
        Files.write(Paths.get(archivo), ("<" + raiz + ">" + String.join("", registros) + "</" + raiz + ">").getBytes("UTF-8"));
    }

    private static String filas(String sql) throws SQLException {
        StringBuilder filas = new StringBuilder();
        try (Connection con = conectar(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int columnas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int c = 1; c <= columnas; c++) {
                    // The first column gets no separator, giving rows such as "0001|A|ING|...". A
                    // SQL null would appear as "null".
                    filas.append(c > 1 ? "|" : "").append(rs.getString(c));
                }
                filas.append('\n');
            }
        }
        return filas.toString();
    }

    private static Connection conectar() throws SQLException {
        // The settings are read on every call, and each caller closes its own connection.
        return DriverManager.getConnection(System.getProperty("fennoren.url"),
                System.getProperty("fennoren.usuario"), System.getProperty("fennoren.contrasena"));
    }
}
