/*
 * Issues and checks a one-time passphrase for demo logins through the existing HTTP session. On
 * the page request, store generates a 26-character random value, exposes it as a request attribute
 * and keeps a shorter derived value in the session. On the login request, authenticate derives the
 * same short value from the submitted parameter and compares it with the session copy. No session
 * is ever created, so both steps need one already open.
 */
package co.melnoria.plantview.local.security;

import co.melnoria.components.random.RandomUtils;

import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Handle the demo passphrase for every demo login request
 */
public class DemoPassphraseHandler {

	static class Passphrase {
		private String phrase;
		private String chaos;

		static Passphrase generate() {
			Passphrase passphrase = new Passphrase();
			passphrase.chaos = chaos();
			passphrase.phrase = parse(passphrase.chaos);
			return passphrase;
		}

		/**
		 * Pieces are requested at lengths 8, 4, 8 and 6, totalling 26, the length parse expects.
		 */
		static String chaos() {
			StringBuilder builder = new StringBuilder();
			builder.append(RandomUtils.alphanumeric(8));
			builder.append(RandomUtils.alphanumeric(4));
			builder.append(RandomUtils.alphanumeric(8));
			builder.append(RandomUtils.alphanumeric(6));
			return builder.toString();
		}

		/**
		 * For a 26-character value it keeps characters 8 to 11 and 20 to 25, ten in all:
		 * AAAAAAAABBBBCCCCCCCCDDDDDD gives BBBBDDDDDD. Any other length is returned unchanged, and
		 * null becomes the text null.
		 */
		static String parse(final String chaos) {
			if (Objects.nonNull(chaos) && (chaos.length() == 26)) {
				return chaos.substring(8, 12).concat(chaos.substring(20));
			}
			return String.valueOf(chaos);
		}
	}

	public static final String DEMO_SESSION_PASSPHRASE_ATTRIBUTE = DemoPassphraseHandler.class.getName()
			+ ".DEMO_SESSION_PASSPHRASE_ATTRIBUTE";
	/**
	 * Name of both the request attribute that store sets and the request parameter that
	 * authenticate reads.
	 */
	public static final String DEMO_PASSPHRASE_PARAMETER = "ad1974";

	private HttpServletRequest request;
	private HttpSession session;

	public DemoPassphraseHandler(HttpServletRequest request) {
		this.request = request;
		this.session = request.getSession(false);
	}

	public Optional<String> store() {
		if (Objects.nonNull(session)) {
			Passphrase passphrase = Passphrase.generate();

			/** Obfuscated phrase for html */
			request.setAttribute(DEMO_PASSPHRASE_PARAMETER, passphrase.chaos);

			/** The value checked on authentication */
			session.setAttribute(DEMO_SESSION_PASSPHRASE_ATTRIBUTE, passphrase.phrase);
			return Optional.of(passphrase.chaos);
		}
		return Optional.empty();
	}

	public boolean authenticate() {
		Optional<String> parameter = readParameter();
		if (parameter.isPresent()) {
			Optional<String> session = readSession();
			if (session.isPresent()) {
				// The session value is removed before comparing, so one stored passphrase allows
				// one attempt whether it matches or not; a missing parameter or session value
				// leaves it in place.
				remove();
				return session.get().equals(Passphrase.parse(parameter.get()));
			}
		}
		return false;
	}

	public Optional<String> readSession() {
		if (Objects.nonNull(session)) {
			return optionalDemoPassPhrase(session.getAttribute(DEMO_SESSION_PASSPHRASE_ATTRIBUTE));
		}
		return Optional.empty();
	}

	private Optional<String> readParameter() {
		return optionalDemoPassPhrase(request.getParameter(DEMO_PASSPHRASE_PARAMETER));
	}

	public void remove() {
		if (Objects.nonNull(session)) {
			session.removeAttribute(DEMO_SESSION_PASSPHRASE_ATTRIBUTE);
		}
	}

	private Optional<String> optionalDemoPassPhrase(Object passphrase) {
		if (Objects.nonNull(passphrase)) {
			return Optional.of(passphrase.toString());
		}
		return Optional.empty();
	}
}
