package utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.temporal.Temporal;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
	
	// Helper tools
	public static boolean compareText(String s1, String s2) {
		// Case-insensitive equality; s1 must not be null.
		return s1.compareToIgnoreCase(s2) == 0;
	}

	public static String readBody(InputStream bodyInputStream) {
		// inizializzo la stringa di lettura
		StringBuffer read = new StringBuffer();
		try {
			// legge tutto dallo stream in 'read', finchè read != -1
			// leggerà l'intera stringa passata dal body del messaggio
			for (int j = bodyInputStream.read(); j != -1; j = bodyInputStream.read()) {
				// Each byte becomes one char, so multibyte UTF-8 text is not decoded into its
				// characters.
				read.append(Character.toString((char) j));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null; // lettura interrotta: nessun body parziale
		}

		return read.toString();
	}

	public static boolean checkJSON(String json) {
		// The braces are checked first, so arrays and bare values are rejected before parsing.
		if (json.startsWith("{") && json.endsWith("}")) {
			try {
				new JSONObject(json);
				return true;
			} catch (JSONException e) {
				return false;
			}
		}
		
		return false;
	}
	
	//lettura file di testo
	public static String leggiFile(String path) throws IOException {
		StringBuffer intero = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String riga;
			while ((riga = reader.readLine())!=null) {
				intero.append(riga).append("\n");
			}
		}catch(FileNotFoundException e) {}
		finally {
			//chiudo il BufferedReader
			if(reader!=null)
				reader.close();
		}
		
		return intero.toString();
	}

	//scrittura file di testo
	public synchronized static void scriviFile(String scrivi, String path) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(path));

		//scrivo ogni riga inclusa in scrivi
		String[] righe = scrivi.split("\n");
		try {
			for (String riga : righe) {
				writer.write(riga);
				writer.newLine();
			}
		} finally {
			//chiudo il BufferedWriter
			writer.close();
		}
	}
	
	//scrivo json sul file
	public synchronized static void scriviFile(JSONObject jsonView, String path) throws IOException {
		scriviFile(convertiJSON(jsonView), path);
	}
	
	//converto l'oggetto json in una stringa formattata, da leggere meglio da persona
	private static String convertiJSON(JSONObject jsonView) throws IOException {
		// Splits at every comma, including commas inside string values or nested structures; the
		// output is still valid JSON since only newlines are added.
		String[] chiavi = jsonView.toString().split(",");

		StringBuffer temp = new StringBuffer();
		int i = 1;
		for (String chiave : chiavi) {
			if (chiavi.length != i) {
				temp.append(chiave).append(",\n");
				i++;
			} else
				temp.append(chiave);
		}

		return temp.toString();
	}

	//appendo nel file path una stringa
	//funzione di utilità per 'appendiFile(JSONObject scrivi...)'
	public static void appendiFile(String scrivi, String path) throws IOException {
		String aggiunta = leggiFile(path);
		
		StringBuffer totale = new StringBuffer();
		// A blank existing file is overwritten with just the new text, without a leading empty
		// line.
		if(!aggiunta.isBlank())
			totale.append(aggiunta).append("\n");

		totale.append(scrivi);

		scriviFile(totale.toString(), path);
	}
	
	//appendo nel file dato l'oggetto passato
	public static void appendiFile(JSONObject scrivi, String path, boolean convertiJSON) throws IOException {
		String toAppend = scrivi.toString();
		if(convertiJSON)
			toAppend = convertiJSON(scrivi);
		
		appendiFile(toAppend, path);
	}
	
	public static void appendiFile(JSONObject scrivi, String path) throws IOException {
		appendiFile(scrivi, path, true);
	}

	//calcola il tempo di differenza da due ore
	public static long timeDifference(Temporal val1, Temporal val2) {
		// Negative when val2 precedes val1; the value is truncated to whole seconds.
		return Duration.between(val1, val2).toSeconds();
	}
}
