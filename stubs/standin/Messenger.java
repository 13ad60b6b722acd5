/*
 * Stand-in for the messenger back end of the app's server: service 0 "Yapp! Live" and service 1
 * "Аська" (ICQ). StandInServer hands it every client frame with a code 101..114 and tells it when a
 * link ends. Codes and payloads are those of unnamed.ProtocolHandler (LOGIN=101 … RICH_MESSAGES=114);
 * every payload starts with u8 service.
 *
 * Service 1 accounts (UIN / password / nick), each with groups 1 "Друзья" and 2 "Работа"; the first
 * eight hold each other (odd UINs in "Друзья", even ones in "Работа"), 999999 is in no list and its
 * own list is empty:
 *   111111 / pass1 / Алиса      222222 / pass2 / Борис     333333 / pass3 / Вика
 *   444444 / pass4 / Гена       555555 / pass5 / Дима      666666 / pass6 / Егор
 *   777777 / pass7 / Женя       888888 / pass8 / Зоя       999999 / pass9 / Игорь
 * A wrong password is answered "Неправильный пароль", an unknown UIN "Неизвестный UIN".
 *
 * Service 0 needs no login: each link is a guest "Гость N" (id "N") with one group 1 "Yapp! Live"
 * holding the other guests; its list and status are pushed when the link comes up, and the other
 * guests get the newcomer as an added contact.
 *
 * Lists, statuses and offline messages live in memory for the server's run. A message to a user
 * who is not connected is kept and handed over in the history block of that user's next contact
 * list. Status changes, logins and dropped links are told to every connected user whose list holds
 * the user (106).
 */
package standin;

import static unnamed.ProtocolHandler.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Messenger {

	private static final String[][] ACCOUNTS = { { "111111", "pass1", "Алиса" }, { "222222", "pass2", "Борис" },
			{ "333333", "pass3", "Вика" }, { "444444", "pass4", "Гена" }, { "555555", "pass5", "Дима" },
			{ "666666", "pass6", "Егор" }, { "777777", "pass7", "Женя" }, { "888888", "pass8", "Зоя" },
			{ "999999", "pass9", "Игорь" } };

	/** One user of one service: its list, status and the messages kept for it. */
	static final class User {
		final byte svc;
		final String id, password, nick;
		final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
		/** Contact id → { name, group id }. */
		final Map<String, Object[]> contacts = new LinkedHashMap<String, Object[]>();
		final List<Object[]> offline = new ArrayList<Object[]>();
		int nextGroup = 1;
		byte status;
		StandInServer.Client client;

		User(byte svc, String id, String password, String nick) {
			this.svc = svc;
			this.id = id;
			this.password = password;
			this.nick = nick;
		}

		int addGroup(String name) {
			groups.put(nextGroup, name);
			return nextGroup++;
		}
	}

	/** Users by service and id ("1:111111", "0:3"). */
	private final Map<String, User> users = new HashMap<String, User>();
	private int guests = 0;

	public Messenger(StandInServer server) {
		for (int i = 0; i < ACCOUNTS.length; i++) {
			User u = new User((byte) 1, ACCOUNTS[i][0], ACCOUNTS[i][1], ACCOUNTS[i][2]);
			u.addGroup("Друзья");
			u.addGroup("Работа");
			for (int j = 0; j < ACCOUNTS.length; j++) {
				if (j != i && i < 8 && j < 8) {
					u.contacts.put(ACCOUNTS[j][0], new Object[] { ACCOUNTS[j][2], j % 2 == 0 ? 1 : 2 });
				}
			}
			users.put("1:" + u.id, u);
		}
	}

	/** The link's users by service: [0] its guest, [1] the account logged in on service 1. */
	private static User[] session(StandInServer.Client c) {
		if (c.user == null) {
			c.user = new User[2];
		}
		return (User[]) c.user;
	}

	/** A new link: makes its guest and pushes the service 0 list and status. */
	public synchronized void connected(StandInServer.Client c) throws IOException {
		User me = new User((byte) 0, String.valueOf(++guests), null, "Гость " + guests);
		me.addGroup("Yapp! Live");
		for (User u : users.values()) {
			if (u.svc == 0 && u.client != null) {
				me.contacts.put(u.id, new Object[] { u.nick, 1 });
				u.contacts.put(me.id, new Object[] { me.nick, 1 });
			}
		}
		users.put("0:" + me.id, me);
		session(c)[0] = me;
		me.client = c;
		me.status = 1;
		for (User u : users.values()) {
			if (u.svc == 0 && u != me && u.client != null) {
				tell(u, ADD_CONTACT, out(u).utf(me.id).utf(me.nick).i(1).b(1).utf(""));
			}
		}
		sendList(me);
	}

	public synchronized void disconnected(StandInServer.Client c) {
		User[] s = session(c);
		for (int i = 0; i < 2; i++) {
			if (s[i] != null && s[i].client == c) {
				try {
					online(s[i], null, (byte) 0);
				} catch (IOException e) {
				}
			}
		}
	}

	public synchronized void handle(StandInServer.Client c, short code, byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		byte svc = in.readByte();
		if (code == LOGIN) {
			login(c, svc, in.readUTF(), in.readUTF());
			return;
		}
		User me = svc == 0 || svc == 1 ? session(c)[svc] : null;
		if (me == null) {
			return;
		}
		switch (code) {
		case CONTACT_LIST:
			sendList(me);
			break;
		case MESSAGES: {
			String to = in.readUTF(), text = in.readUTF();
			User r = users.get(svc + ":" + to);
			if (r == null) {
				c.send(NETWORK, NOTIFY, new Out().utf("Ошибка").utf("Пользователь " + to + " не найден").b(1).bytes());
			} else if (r.client != null) {
				tell(r, MESSAGES, out(r).s(1).utf(me.id).utf(text).l(System.currentTimeMillis()));
			} else {
				r.offline.add(new Object[] { me.id, text, System.currentTimeMillis() });
			}
			break;
		}
		case ADD_CONTACT: {
			String id = in.readUTF();
			int group = in.readInt();
			User u = users.get(svc + ":" + id);
			String error = u == null ? "Пользователь не найден" : missingGroup(me, group);
			if (error.length() == 0) {
				me.contacts.put(id, new Object[] { u.nick, group });
			}
			reply(me, ADD_CONTACT, out(me).utf(id).utf(u == null ? id : u.nick).i(group).b(statusOf(u)).utf(error));
			break;
		}
		case STATUS:
			me.status = in.readByte();
			reply(me, STATUS, out(me).b(me.status));
			tellWatchers(me);
			break;
		case RENAME_CONTACT: {
			String id = in.readUTF(), name = in.readUTF();
			Object[] e = me.contacts.get(id);
			if (e != null) {
				e[0] = name;
			}
			reply(me, RENAME_CONTACT, out(me).utf(id).utf(name).utf(e == null ? "Пользователя нет в списке" : ""));
			break;
		}
		case MOVE_CONTACT: {
			String id = in.readUTF();
			int group = in.readInt();
			Object[] e = me.contacts.get(id);
			String error = e == null ? "Пользователя нет в списке" : missingGroup(me, group);
			if (error.length() == 0) {
				e[1] = group;
			}
			reply(me, MOVE_CONTACT, out(me).utf(id).i(group).utf(error));
			break;
		}
		case ADD_GROUP: {
			String name = in.readUTF();
			reply(me, ADD_GROUP, out(me).i(me.addGroup(name)).utf(name).utf(""));
			break;
		}
		case DELETE_GROUP: {
			int group = in.readInt();
			in.readInt();
			byte mode = in.readByte();
			String error = missingGroup(me, group);
			if (error.length() > 0) {
				reply(me, DELETE_GROUP, out(me).i(group).i(-1).utf(error));
			} else if (mode == 0) {
				// "Очистить": the group stays, each of its users is deleted.
				for (Iterator<Map.Entry<String, Object[]>> it = me.contacts.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Object[]> e = it.next();
					if (e.getValue()[1].equals(group)) {
						it.remove();
						reply(me, DELETE_CONTACT, out(me).utf(e.getKey()).utf(""));
					}
				}
			} else {
				// The group goes; its users move to the first remaining group, or go with it.
				me.groups.remove(group);
				int dest = me.groups.isEmpty() ? -1 : me.groups.keySet().iterator().next();
				for (Iterator<Object[]> it = me.contacts.values().iterator(); it.hasNext();) {
					Object[] e = it.next();
					if (e[1].equals(group)) {
						if (dest < 0) {
							it.remove();
						} else {
							e[1] = dest;
						}
					}
				}
				reply(me, DELETE_GROUP, out(me).i(group).i(dest).utf(""));
			}
			break;
		}
		case RENAME_GROUP: {
			int group = in.readInt();
			String name = in.readUTF();
			String error = missingGroup(me, group);
			if (error.length() == 0) {
				me.groups.put(group, name);
			}
			reply(me, RENAME_GROUP, out(me).i(group).utf(name).utf(error));
			break;
		}
		case DELETE_CONTACT: {
			String id = in.readUTF();
			me.contacts.remove(id);
			reply(me, DELETE_CONTACT, out(me).utf(id).utf(""));
			break;
		}
		}
	}

	private void login(StandInServer.Client c, byte svc, String uin, String password) throws IOException {
		String error = "";
		if (svc == 1) {
			User u = users.get("1:" + uin);
			if (u == null) {
				error = "Неизвестный UIN";
			} else if (!u.password.equals(password)) {
				error = "Неправильный пароль";
			} else {
				User[] s = session(c);
				if (s[1] != null && s[1] != u && s[1].client == c) {
					online(s[1], null, (byte) 0);
				}
				if (u.client != null && u.client != c) {
					session(u.client)[1] = null;
				}
				s[1] = u;
				online(u, c, (byte) 1);
			}
		}
		c.send(NETWORK, LOGIN, new Out().b(svc).utf(error).bytes());
	}

	/** Binds the user to a link (null: gone) with a status, and tells its watchers. */
	private void online(User u, StandInServer.Client c, byte status) throws IOException {
		u.client = c;
		u.status = status;
		tellWatchers(u);
	}

	private void tellWatchers(User u) throws IOException {
		for (User w : users.values()) {
			if (w.svc == u.svc && w.client != null && w.contacts.containsKey(u.id)) {
				tell(w, CONTACT_STATUS, out(w).utf(u.id).b(statusOf(u)));
			}
		}
	}

	private static byte statusOf(User u) {
		return u == null || u.client == null ? 0 : u.status;
	}

	private static String missingGroup(User me, int group) {
		return me.groups.containsKey(group) ? "" : "Группа не найдена";
	}

	/** The contact list with the kept messages as history, then the user's own status. */
	private void sendList(User me) throws IOException {
		Out o = out(me).utf("").s(me.groups.size());
		for (Map.Entry<Integer, String> g : me.groups.entrySet()) {
			o.utf(g.getValue()).i(g.getKey());
		}
		o.s(me.contacts.size());
		for (Map.Entry<String, Object[]> e : me.contacts.entrySet()) {
			o.utf(e.getKey()).utf((String) e.getValue()[0]).b(statusOf(users.get(me.svc + ":" + e.getKey())))
					.i((Integer) e.getValue()[1]);
		}
		o.b(me.offline.isEmpty() ? 0 : 1);
		if (!me.offline.isEmpty()) {
			o.i(0).b(0).s(me.offline.size());
			for (Object[] m : me.offline) {
				o.utf((String) m[0]).utf((String) m[1]).l((Long) m[2]);
			}
			me.offline.clear();
		}
		reply(me, CONTACT_LIST, o);
		reply(me, STATUS, out(me).b(me.status));
	}

	private static void reply(User me, short code, Out o) throws IOException {
		me.client.send(NETWORK, code, o.bytes());
	}

	/** Sends to another user's link; a dead link is left to its own thread to notice. */
	private static void tell(User u, short code, Out o) {
		try {
			reply(u, code, o);
		} catch (IOException e) {
		}
	}

	private static Out out(User u) throws IOException {
		return new Out().b(u.svc);
	}

	/** Payload writer. */
	static final class Out {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private final DataOutputStream data = new DataOutputStream(buffer);

		Out b(int v) throws IOException {
			data.writeByte(v);
			return this;
		}

		Out s(int v) throws IOException {
			data.writeShort(v);
			return this;
		}

		Out i(int v) throws IOException {
			data.writeInt(v);
			return this;
		}

		Out l(long v) throws IOException {
			data.writeLong(v);
			return this;
		}

		Out utf(String v) throws IOException {
			data.writeUTF(v);
			return this;
		}

		byte[] bytes() {
			return buffer.toByteArray();
		}
	}
}
