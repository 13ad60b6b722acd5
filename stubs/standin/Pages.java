// Stand-in for the messenger server's page service: builds the client's pages from its own data
// (the home links, the library catalogue, the form, each user's uploads) and answers page requests,
// form submits, pager and menu requests, uploads and sound requests. Layouts: ProtocolHandler.
package standin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

final class Pages {

	private static final byte[] NONE = new byte[0];

	/** Home links: label, action, what it does (the help page lists them too). */
	private static final Object[][] LINKS = {
			{ "Мессенджер", local(Codes.MESSENGER, 0), "чаты и списки контактов" },
			{ "Телефонная книга", local(Codes.PHONE_BOOK, 0), "контакты телефона" },
			{ "Файл-менеджер", local(Codes.FILE_MANAGER, 0), "папки телефона" },
			{ "Загрузить картинку", local(Codes.FILE_MANAGER, 1), "выбрать картинку и отправить её в «Мои файлы»" },
			{ "Камера", local(Codes.CAMERA, 0), "снимок и отправка в «Мои файлы»" },
			{ "Диктофон", local(Codes.RECORDER, 0), "запись звука и отправка в «Мои файлы»" },
			{ "Мои файлы", open(Codes.FILES), "загруженные картинки и звуки" },
			{ "Анкета", open(Codes.FORM_PAGE), "форма с полем, флажком, переключателем и списком" },
			{ "Библиотека", local(Codes.LIBRARY, 0), "каталог книг по страницам, меню сортировки" },
			{ "Таймер", open(Codes.TIMER), "страница, которая сама запрашивает следующую" },
			{ "Старая ссылка", open((short) 99), "страницы нет на сервере: придёт уведомление" },
			{ "Помощь", local(Codes.HELP, 0), "эта справка" },
			{ "Настройки", local(Codes.SETTINGS, 0), "цвета, шрифт, прокрутка" },
			{ "Выход", local(Codes.EXIT, 0), "закрыть программу" } };

	/** The library catalogue: title, author. */
	private static final String[][] BOOKS = { { "Анна Каренина", "Толстой" }, { "Белая гвардия", "Булгаков" },
			{ "Бесы", "Достоевский" }, { "Война и мир", "Толстой" }, { "Горе от ума", "Грибоедов" },
			{ "Двенадцать стульев", "Ильф и Петров" }, { "Евгений Онегин", "Пушкин" }, { "Идиот", "Достоевский" },
			{ "Капитанская дочка", "Пушкин" }, { "Мастер и Маргарита", "Булгаков" }, { "Мёртвые души", "Гоголь" },
			{ "Обломов", "Гончаров" }, { "Отцы и дети", "Тургенев" }, { "Преступление и наказание", "Достоевский" },
			{ "Ревизор", "Гоголь" }, { "Тихий Дон", "Шолохов" }, { "Чайка", "Чехов" } };
	private static final int PER_PAGE = 5;

	/** The form: field kind (T text, C check box, R radio buttons, B drop-down), label, options. */
	private static final Object[][] FORM = { { "T", "Имя", null }, { "C", "Подписаться на новости", null },
			{ "R", "Связь", new String[] { "SMS", "Почта", "Звонок" } },
			{ "B", "Город", new String[] { "Москва", "Санкт-Петербург", "Новосибирск", "Казань" } } };

	private final StandInServer server;
	/** Uploads (byte type, byte[] data) by owner: the messenger user if set, else the client. */
	private final Hashtable uploads = new Hashtable();
	/** The client's radio groups are global and never cleared, so each form gets fresh ids. */
	private int radioGroup;

	Pages(StandInServer server) {
		this.server = server;
	}

	void connected(StandInServer.Client c) throws IOException {
		c.send(Codes.NETWORK, Codes.MENU, menu("Меню", NONE,
				menu("Главная", open(Codes.HOME)), menu("Мои файлы", open(Codes.FILES)),
				menu("Помощь", local(Codes.HELP, 0)), menu("Настройки", local(Codes.SETTINGS, 0)),
				menu("Выход", local(Codes.EXIT, 0))));
		send(c, home());
	}

	void handle(StandInServer.Client c, short code, byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		switch (code) {
		case Codes.OPEN_PAGE:
			open(c, in.readShort());
			break;
		case Codes.LIBRARY:
			send(c, library("title", 1, false));
			break;
		case Codes.LIST:
			String[] tags = new String[in.readShort()];
			for (int i = 0; i < tags.length; i++) {
				tags[i] = in.readUTF();
			}
			send(c, library(tags[1], Integer.parseInt(tags[2]), true));
			break;
		case Codes.HELP:
			send(c, help());
			break;
		case Codes.SUBMIT:
			send(c, formReply(in));
			break;
		case Codes.UPLOAD:
			in.readShort();
			byte type = in.readByte();
			byte[] data = new byte[in.available()];
			in.readFully(data);
			files(c).addElement(new Object[] { Byte.valueOf(type), data });
			notify(c, "Мои файлы", (type == 1 ? "Картинка" : "Звук") + " загружен(а): " + data.length + " байт", 0);
			break;
		case Codes.PLAY:
			Object[] f = (Object[]) files(c).elementAt(in.readShort());
			byte[] sound = (byte[]) f[1];
			c.send(Codes.NETWORK, Codes.PLAY_AUDIO, w(encoding(sound), sound));
			break;
		default:
			notify(c, "Ошибка", "Неизвестный запрос " + code, 1);
		}
	}

	private void open(StandInServer.Client c, short id) throws IOException {
		switch (id) {
		case Codes.HOME:
			send(c, home());
			break;
		case Codes.FILES:
			send(c, filesPage(c));
			break;
		case Codes.FORM_PAGE:
			send(c, form());
			break;
		case Codes.TIMER:
			P p = new P("Таймер").text("Через 3 секунды эта страница сама запросит следующую.");
			p.timeout = 3000;
			p.timer = open(Codes.TIMER_DONE);
			send(c, p);
			break;
		case Codes.TIMER_DONE:
			c.timerHits++;
			send(c, new P("Таймер сработал").text("Запрос по таймеру пришёл в "
					+ new SimpleDateFormat("HH:mm:ss").format(new Date()) + ", срабатываний: " + c.timerHits));
			break;
		default:
			notify(c, "Страница не найдена", "Страницы " + id + " нет на сервере.", 1);
		}
	}

	private P home() throws IOException {
		P p = new P("Главная").bold("Добро пожаловать!").text("Сейчас в сети: " + server.clients().size());
		for (int i = 0; i < LINKS.length; i++) {
			p.button((String) LINKS[i][0], (byte[]) LINKS[i][1]);
		}
		return p;
	}

	private P help() throws IOException {
		P p = new P("Помощь").text("↑/↓ — выбор, центральная клавиша — открыть, ←/→ — вкладки, "
				+ "левая софт-клавиша — меню, правая — назад.");
		for (int i = 0; i < LINKS.length; i++) {
			p.text(LINKS[i][0] + " — " + LINKS[i][2]);
		}
		return p;
	}

	private P library(final String sort, int page, boolean replace) throws IOException {
		String[][] books = (String[][]) BOOKS.clone();
		Arrays.sort(books, new Comparator() {
			public int compare(Object a, Object b) {
				int k = sort.equals("author") ? 1 : 0;
				return ((String[]) a)[k].compareTo(((String[]) b)[k]);
			}
		});
		int pages = (books.length + PER_PAGE - 1) / PER_PAGE;
		page = Math.max(1, Math.min(page, pages));
		P p = new P("Библиотека");
		if (replace) {
			p.flags |= Codes.REPLACE_TOP;
		}
		p.text("Страница " + page + " из " + pages + (sort.equals("author") ? ", по автору" : ", по названию"));
		p.add(Codes.PAGER, true, Codes.LIST, (short) pages, (short) page, (short) page, "library~" + sort + "~\u0001");
		for (int i = (page - 1) * PER_PAGE; i < Math.min(page * PER_PAGE, books.length); i++) {
			p.add(Codes.LIST_ITEM, true, (byte) 0, books[i][0], books[i][1], (byte) 0, NONE);
		}
		p.menu = menu("Сортировка", NONE, menu("По названию", list("title")), menu("По автору", list("author")));
		return p;
	}

	private static byte[] list(String sort) {
		return net(Codes.LIST, w((short) 3, "library", sort, "1"));
	}

	private P form() throws IOException {
		P p = new P("Анкета").bold("Анкета");
		for (int i = 0; i < FORM.length; i++) {
			String kind = (String) FORM[i][0];
			String label = (String) FORM[i][1];
			String[] options = (String[]) FORM[i][2];
			if (kind.equals("T")) {
				p.text(label + ":").add(Codes.TEXT_FIELD, true, (byte) 0, "", label, 0, (short) 40, 0);
			} else if (kind.equals("C")) {
				p.add(Codes.CHECK, true, (byte) 0, false, label, 0, (byte) -1);
			} else if (kind.equals("R")) {
				p.text(label + ":");
				radioGroup = (radioGroup + 1) % 128;
				for (int k = 0; k < options.length; k++) {
					p.add(Codes.CHECK, true, (byte) 0, k == 0, options[k], 0, (byte) radioGroup);
				}
			} else {
				p.text(label + ":").add(Codes.CHOICE, true, (byte) 0, label, options[0], 0, options);
			}
		}
		return p.button("Отправить", w(Codes.FORM, Codes.SUBMIT, NONE));
	}

	/** Reads the form block (s16 n, the values in page order) as form() laid the fields out. */
	private P formReply(DataInputStream in) throws IOException {
		in.readShort();
		P p = new P("Анкета отправлена").bold("Получено:");
		for (int i = 0; i < FORM.length; i++) {
			String kind = (String) FORM[i][0];
			String[] options = (String[]) FORM[i][2];
			String value;
			if (kind.equals("C")) {
				value = in.readBoolean() ? "да" : "нет";
			} else if (kind.equals("R")) {
				value = "";
				for (int k = 0; k < options.length; k++) {
					if (in.readBoolean()) {
						value = options[k];
					}
				}
			} else {
				value = in.readUTF();
			}
			p.text(FORM[i][1] + ": " + value);
		}
		return p;
	}

	private Vector files(StandInServer.Client c) {
		Object owner = c.user != null ? c.user : c;
		synchronized (uploads) {
			Vector v = (Vector) uploads.get(owner);
			if (v == null) {
				v = new Vector();
				uploads.put(owner, v);
			}
			return v;
		}
	}

	private P filesPage(StandInServer.Client c) throws IOException {
		Vector files = files(c);
		P p = new P("Мои файлы");
		if (files.isEmpty()) {
			p.text("Файлов пока нет.").button("Загрузить картинку", local(Codes.FILE_MANAGER, 1))
					.button("Диктофон", local(Codes.RECORDER, 0));
		}
		for (int i = 0; i < files.size(); i++) {
			Object[] f = (Object[]) files.elementAt(i);
			byte[] data = (byte[]) f[1];
			if (((Byte) f[0]).byteValue() == 1) {
				p.text("Картинка " + (i + 1) + ", " + data.length + " байт");
				p.add(Codes.IMAGE, false, (byte) 0, (byte) 1, NONE, fit(data, 220));
			} else {
				p.add(Codes.LIST_ITEM, true, (byte) 0, "Звук " + (i + 1), data.length + " байт, прослушать", (byte) 0,
						net(Codes.PLAY, w((short) i)));
			}
		}
		return p;
	}

	/** The picture as PNG no wider than width; the client does not scale it. */
	private static byte[] fit(byte[] data, int width) throws IOException {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null || img.getWidth() <= width) {
			return data;
		}
		int h = Math.max(1, img.getHeight() * width / img.getWidth());
		BufferedImage small = new BufferedImage(width, h, BufferedImage.TYPE_INT_RGB);
		small.getGraphics().drawImage(img.getScaledInstance(width, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(small, "png", b);
		return b.toByteArray();
	}

	/** PLAY_AUDIO encoding from the sound's header: 4 wav, 2 amr, 3 mpeg, 0 let the phone guess. */
	private static short encoding(byte[] d) {
		String head = new String(d, 0, Math.min(5, d.length));
		if (head.startsWith("RIFF")) {
			return 4;
		}
		if (head.startsWith("#!AMR")) {
			return 2;
		}
		return (short) (head.startsWith("ID3") || d.length > 1 && (d[0] & 0xFF) == 0xFF ? 3 : 0);
	}

	private static void send(StandInServer.Client c, P p) throws IOException {
		c.send(Codes.NETWORK, Codes.PAGE, p.bytes());
	}

	private static void notify(StandInServer.Client c, String title, String text, int kind) throws IOException {
		c.send(Codes.NETWORK, Codes.NOTIFY, w(title, text, (byte) kind));
	}

	// ------------------------------------------------------------------ encoders

	/** Big-endian fields: String utf, Byte u8, Short s16, Integer s32, Boolean bool, byte[] s32 n + bytes, String[] s16 n + utf. */
	static byte[] w(Object... fields) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		try {
			for (Object x : fields) {
				if (x instanceof String) {
					o.writeUTF((String) x);
				} else if (x instanceof Byte) {
					o.writeByte((Byte) x);
				} else if (x instanceof Short) {
					o.writeShort((Short) x);
				} else if (x instanceof Integer) {
					o.writeInt((Integer) x);
				} else if (x instanceof Boolean) {
					o.writeBoolean((Boolean) x);
				} else if (x instanceof byte[]) {
					o.writeInt(((byte[]) x).length);
					o.write((byte[]) x);
				} else {
					String[] s = (String[]) x;
					o.writeShort(s.length);
					for (int i = 0; i < s.length; i++) {
						o.writeUTF(s[i]);
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}

	/** Network action u8 0 | s16 code | s32 len | payload. */
	static byte[] net(short code, byte[] payload) {
		return w(Codes.NETWORK, code, payload);
	}

	static byte[] open(short page) {
		return net(Codes.OPEN_PAGE, w(page));
	}

	/** Local action u8 1 | s16 code | s32 arg. */
	static byte[] local(short code, int arg) {
		return w(Codes.LOCAL, code, arg);
	}

	/** utf label | bytes action | bool enabled | s16 n | n menus. */
	static byte[] menu(String label, byte[] action, byte[]... children) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			b.write(w(label, action, true, (short) children.length));
			for (int i = 0; i < children.length; i++) {
				b.write(children[i]);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}

	/** A page: header fields, then the elements, then the optional menu. */
	static final class P {
		private final ByteArrayOutputStream elements = new ByteArrayOutputStream();
		private short count;
		private short focus = -1;
		final String title;
		byte flags = Codes.PERSISTENT;
		int timeout;
		byte[] timer = NONE;
		byte[] menu;

		P(String title) {
			this.title = title;
		}

		/** One element u8 type | s32 len | body; the first focusable one gets the focus. */
		P add(byte type, boolean focusable, Object... body) throws IOException {
			if (focusable && focus < 0) {
				focus = count;
			}
			elements.write(w(type, w(body)));
			count++;
			return this;
		}

		P text(String s) throws IOException {
			return add(Codes.TEXT, false, (byte) 0, s, (byte) 0, (byte) 0, 0);
		}

		P bold(String s) throws IOException {
			return add(Codes.TEXT, false, (byte) 0, s, (byte) 1, (byte) 0, 0);
		}

		P button(String label, byte[] action) throws IOException {
			return add(Codes.BUTTON, true, label, action);
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(w(title, (byte) 1, flags, -1, timeout, timer, focus, count));
			elements.writeTo(b);
			b.write(menu == null ? w(false) : w(true));
			if (menu != null) {
				b.write(menu);
			}
			return b.toByteArray();
		}
	}
}
