/*
 * Checks the automaton's rules on the test copy's scenario file, which starts in state 0. State
 * changes only leave state 0. Malformed or unknown state strings are ignored. A possible command
 * is offered only for learn and antifurto.
 */
package scenari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// regole dell'automa, sul res/scenari.json della copia di prova (stato 0)
public class AutomaTest {

	@Test
	public void transizioniSoloDaZero() throws Exception {
		Automa automa = new Automa();
		// learn on moves 0 to 1. While in state 1 the antifurto on/off pair has no effect, so the
		// state stays 1 and learn is true.
		automa.setStato("{\"learn\":\"on\"}");
		automa.setStato("{\"antifurto\":\"on\"}");
		automa.setStato("{\"antifurto\":\"off\"}");
		assertEquals(1, automa.getStato());
		assertTrue(automa.getLearn());
		assertEquals(0, new Automa().getStato()); // senza writeDB il file non cambia
		automa.setStato("{\"learn\":\"off\"}");
		// antifurto on moves 0 to 2. In state 2 a learn on/off pair is ignored, and only antifurto
		// off returns to 0.
		automa.setStato("{\"antifurto\":\"on\"}");
		automa.setStato("{\"learn\":\"on\"}");
		automa.setStato("{\"learn\":\"off\"}");
		assertEquals(2, automa.getStato());
		automa.setStato("{\"antifurto\":\"off\"}");
		assertEquals(0, automa.getStato());
	}

	@Test
	public void statoMalformatoIgnorato() throws Exception {
		Automa automa = new Automa();
		// The inputs are null, plain text, truncated JSON, an array, an unknown key and an unknown
		// value, and none of them may move the state from 0.
		for (String stato : new String[] { null, "learn on", "{\"learn\":\"on\"", "[\"learn\",\"on\"]",
				"{\"luce\":\"on\"}", "{\"learn\":\"forse\"}" })
			automa.setStato(stato);
		assertEquals(0, automa.getStato());
	}

	@Test
	public void comandoSoloPerLearnEAntifurto() throws Exception {
		Automa automa = new Automa();
		assertNull(automa.findPossibleCommand("luce"));
		assertEquals("on", automa.findPossibleCommand("learn"));
		assertEquals("on", automa.findPossibleCommand("antifurto"));
	}
}
