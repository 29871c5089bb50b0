/*
 * A stand-in for a MongoDB server, for the README's runs and for the tests: mongo-java-server on
 * its memory backend, with the two things the library needs that the backend lacks:
 * - login of the configured user (on the admin database) by SCRAM-SHA-1 and SCRAM-SHA-256, as
 *   saslStart/saslContinue after RFC 5802 and 7677; isMaster names both mechanisms when the
 *   driver asks, and a wrong password fails with code 18 (AuthenticationFailed);
 * - create with capped: true, which makes a plain collection.
 * Left out: users other than the configured one, real capped collections (no size limit, old
 * documents are never overwritten), persistence (the data is gone when the process ends).
 * Connections that do not log in are served all the same. As on the plain memory backend,
 * non-unique indexes are listed but not built, which changes no result.
 */
package com.welmerex.psd.seer.dbhelper.servers;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static MongoServer server;

	/** Serves host:port until the process ends; a second call does nothing. */
	public static synchronized void start(String host, int port, String user, String password) throws Exception {
		if (server == null) {
			MongoServer started = new MongoServer(new Backend(user, password));
			started.bind(host, port);
			server = started;
		}
	}

	/** What mongod keeps of a SCRAM user: salt, iteration count, StoredKey and ServerKey. */
	record Credential(String digest, byte[] salt, int iterations, byte[] storedKey, byte[] serverKey) {
	}

	/** A login in progress on one connection: the messages so far, the nonce, whether the proof held. */
	record Conversation(Credential credential, String messages, String nonce, boolean verified) {
	}

	static class Backend extends MemoryBackend {

		private final String user;
		private final Map<String, Credential> credentials = new LinkedHashMap<>();
		private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

		Backend(String user, String password) throws GeneralSecurityException {
			this.user = user;
			// as mongod keeps them: SHA-1 salts the hex MD5 of "user:mongo:password", SHA-256 the password
			String digest = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
					.digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
			credentials.put("SCRAM-SHA-1", credential("SHA-1", digest, 10000));
			credentials.put("SCRAM-SHA-256", credential("SHA-256", password, 15000));
		}

		@Override
		public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
			if (command.equalsIgnoreCase("saslStart")) {
				return saslStart(channel, databaseName, query);
			}
			if (command.equalsIgnoreCase("saslContinue")) {
				return saslContinue(channel, query);
			}
			if (command.equalsIgnoreCase("create") && Utils.isTrue(query.get("capped"))) {
				query = new Document(query);
				query.remove("capped");
				query.remove("size");
				query.remove("max");
			}
			Document response = super.handleCommand(channel, databaseName, command, query);
			if (command.equalsIgnoreCase("isMaster") && ("admin." + user).equals(query.get("saslSupportedMechs"))) {
				response.put("saslSupportedMechs", new ArrayList<>(credentials.keySet()));
			}
			return response;
		}

		@Override
		public void handleClose(Channel channel) {
			conversations.remove(channel);
			super.handleClose(channel);
		}

		/** client-first "n,,n=user,r=nonce" gets server-first "r=nonce+more,s=salt,i=count". */
		private Document saslStart(Channel channel, String databaseName, Document query) {
			conversations.remove(channel);
			Credential credential = credentials.get(String.valueOf(query.get("mechanism")));
			String bare = payload(query).startsWith("n,,") ? payload(query).substring(3) : "";
			Map<Character, String> attributes = attributes(bare);
			String name = String.valueOf(attributes.get('n')).replace("=2C", ",").replace("=3D", "=");
			if (credential == null || !"admin".equals(databaseName) || !user.equals(name) || attributes.get('r') == null) {
				return failed();
			}
			String nonce = attributes.get('r') + Base64.getEncoder().encodeToString(random(18));
			String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(credential.salt())
					+ ",i=" + credential.iterations();
			conversations.put(channel, new Conversation(credential, bare + "," + serverFirst, nonce, false));
			return reply(false, serverFirst);
		}

		/** client-final "c=biws,r=nonce,p=proof" gets "v=signature"; the empty step after it ends. */
		private Document saslContinue(Channel channel, Document query) {
			Conversation conversation = conversations.remove(channel);
			if (conversation == null || conversation.verified()) {
				return conversation == null ? failed() : reply(true, "");
			}
			String last = payload(query);
			int proofAt = last.lastIndexOf(",p=");
			String withoutProof = proofAt < 0 ? "" : last.substring(0, proofAt);
			Map<Character, String> attributes = attributes(withoutProof);
			if (!"biws".equals(attributes.get('c')) || !conversation.nonce().equals(attributes.get('r'))) {
				return failed();
			}
			Credential credential = conversation.credential();
			String authMessage = conversation.messages() + "," + withoutProof;
			try {
				// ClientKey = proof XOR HMAC(StoredKey, AuthMessage), and H(ClientKey) must be StoredKey
				byte[] clientKey = Base64.getDecoder().decode(last.substring(proofAt + 3));
				byte[] signature = hmac(credential.digest(), credential.storedKey(), authMessage);
				for (int i = 0; i < clientKey.length && i < signature.length; i++) {
					clientKey[i] ^= signature[i];
				}
				if (!MessageDigest.isEqual(MessageDigest.getInstance(credential.digest()).digest(clientKey), credential.storedKey())) {
					return failed();
				}
				conversations.put(channel, new Conversation(credential, authMessage, conversation.nonce(), true));
				byte[] serverSignature = hmac(credential.digest(), credential.serverKey(), authMessage);
				return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				return failed();
			}
		}
	}

	private static Credential credential(String digest, String password, int iterations) throws GeneralSecurityException {
		byte[] salt = random(16);
		int bits = MessageDigest.getInstance(digest).getDigestLength() * 8;
		byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmac" + digest.replace("-", ""))
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, bits)).getEncoded();
		byte[] storedKey = MessageDigest.getInstance(digest).digest(hmac(digest, salted, "Client Key"));
		return new Credential(digest, salt, iterations, storedKey, hmac(digest, salted, "Server Key"));
	}

	private static byte[] hmac(String digest, byte[] key, String text) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("Hmac" + digest.replace("-", ""));
		mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
	}

	/** Returned, not thrown: the server closes the connection on an exception in a legacy query. */
	private static Document failed() {
		return new Document("ok", 0.0).append("errmsg", "Authentication failed.").append("code", 18)
				.append("codeName", "AuthenticationFailed");
	}

	private static String payload(Document query) {
		Object payload = query.get("payload");
		return payload instanceof BinData ? new String(((BinData) payload).getData(), StandardCharsets.UTF_8) : "";
	}

	/** "n=user,r=nonce" as {n=user, r=nonce}. */
	private static Map<Character, String> attributes(String message) {
		Map<Character, String> attributes = new HashMap<>();
		for (String part : message.split(",")) {
			if (part.length() > 1 && part.charAt(1) == '=') {
				attributes.put(part.charAt(0), part.substring(2));
			}
		}
		return attributes;
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
