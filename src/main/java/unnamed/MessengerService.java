package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

public final class MessengerService implements CommandListener {
    /**
     * Names of built-in messaging services.
     */
    public static final String[] SERVICE_NAMES = {"Yapp! Live", "Аська"};

    /**
     * Resource folder names of the services under /messager/.
     */
    private static String[] resourceDirs = {"Yapp!", "ICQ"};

    /**
     * Built-in messaging services total count.
     */
    public static final int SERVICE_COUNT = SERVICE_NAMES.length;

    /**
     * Messenger services sequence numbers, from 0 to <code>SERVICE_COUNT</code>-1.
     */
    public static final byte[] serviceIds = new byte[SERVICE_COUNT];
    /**
     * Length of one section in the bottom tabs bar.
     */
    public static int tabWidth;
    /**
     * The current selected messenger service index.
     */
    private static byte currentIndex = 0;

    /**
     * Determines whether alerts are enabled throughout the app.
     */
    private static boolean alertsOn = RecordStorage.loadBoolean("YappStorage", 20);
    /**
     * Determines whether offline contacts with no unread messages are hidden throughout the app.
     */
    private static boolean hideOffline = RecordStorage.loadBoolean("YappStorage", 16);
    /**
     * The application messengers array. Instances are created on demand by
     * getInstance().
     */
    private static final MessengerService[] instances = new MessengerService[SERVICE_COUNT];

    /**
     * Current selected view for the service.
     *
     * @see #getScreen()
     */
    private BaseScreen screen;
    /**
     * The index of this service.
     *
     * @see #getServiceType()
     */
    private final byte serviceType;
    /**
     * True if the user has to log in to this service.
     *
     * @see #isLoginNeeded()
     * @see #updateLoginState()
     */
    private boolean needsLogin;
    /**
     * The UIN used for the last login request.
     */
    private String uin;
    /**
     * The password used for the last login request.
     */
    private String password;
    /**
     * The current server-side user status for this service.
     */
    private byte status;
    /**
     * The default icon for messages.
     */
    private static Image defaultMessageIcon;

    /**
     * The width of each status icon.
     *
     * @see #getIconWidth()
     */
    private final short iconWidth;
    /**
     * The height of each status icon.
     *
     * @see #getIconHeight()
     */
    private final short iconHeight;
    /**
     * The currently installed collection of status icons.
     *
     * @see #getStatusIcon(int)
     */
    private Image[] statusIcons;
    /**
     * The currently installed collection of group type icons.
     *
     * @see #getGroupIcon(int)
     */
    private final Image[] groupIcons;
    /**
     * The icon representing a message.
     *
     * @see #getMessageIcon()
     */
    private Image messageIcon;
    /**
     * The blank icon returned for unknown status icon indexes.
     */
    private static final Image blankIcon = Image.createImage(16, 16);

    /**
     * The attached contacts ("Прикрепить"), marked "√" in the list.
     */
    final SortedVector attachedContacts = new SortedVector(8, (byte) 0);
    /**
     * The active messenger buddy index.
     */
    private int activeIndex;
    /**
     * Unread indicator; positive when the service has unread messages.
     */
    public int unread = 0;
    /**
     * Identifier of the contact the message text box was opened for.
     */
    public String chatTarget;

    /**
     * The chat view.
     */
    public BaseScreen2 chatView;

    static {
        // A missing or unreadable default icon is tolerated; defaultMessageIcon then stays null
        // and services without their own message.png hand out null from getMessageIcon().
        try {
            defaultMessageIcon = Image.createImage("/messager/message.png");
        } catch (Exception e) {
        }

        // Fills serviceIds with 0..SERVICE_COUNT-1, so with two services it holds {0, 1}.
        for(int i = 0; i < SERVICE_COUNT; i++) {
            serviceIds[i] = (byte) i;
        }
    }

    /**
     * Gets the singleton instance for the specified service. Only one instance per
     * invocation exists.
     *
     * @param index service index, i.e. 0 for Yapp! Live
     *
     * @return the singleton instance
     */
    public static MessengerService getInstance(byte index) {
        // The instance is created lazily. A constructor failure is swallowed and the slot stays
        // null, so callers may receive null and the next call retries the construction.
        if(instances[index] == null) {
            try {
                instances[index] = new MessengerService(index);
            } catch(Exception e) {
            }
        }
        return instances[index];
    }

    public static int getServiceCount() {
        return instances.length;
    }

    public static byte getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Gets the currently selected service singleton instance.
     *
     * @return service singleton instance
     */
    public static MessengerService getCurrent() {
        // Whenever Yapp.isLive is set, index 0 is never handed out: the selection moves to 1 and a
        // notice is shown each time this happens.
        if(Yapp.isLive && currentIndex == 0) {
            currentIndex = 1;
            AppMain.showAlert("Внимание!", "Служба обмена мгновенными сообщениями Yapp! Live доступна только зарегистрированным пользователям.");
        }
        return getInstance(currentIndex);
    }

    /**
     * Gets the current view for the current service singleton instance.
     *
     * @return the current service singleton instance view
     */
    public static BaseScreen getCurrentScreen() {
        return getInstance(currentIndex).screen;
    }

    /**
     * Shows the previous messaging service.
     */
    public static synchronized void showPrevious() {
        // The old index is kept so the form is rebuilt only when the selection really moved. With
        // a single service, stepping back lands on the same index and nothing is redrawn.
        byte oldIndex = currentIndex;
        if(currentIndex <= 0) {
            // Wraps around: from 0 it becomes length and is then decremented to the last index, so
            // with 2 services 0 goes to 1.
            currentIndex = (byte) instances.length;
        }
        currentIndex--;
        Page form;
        // getCurrent() may itself move currentIndex from 0 to 1 under isLive, so
        // getInstance(currentIndex) below reads the adjusted value.
        if(oldIndex != currentIndex && (form = getCurrent().buildLoginForm()) != null) {
            getInstance(currentIndex).screen = new ChatScreen(form);
            AppMain.requestRepaint(2);
        }
    }

    /**
     * Shows the next messaging service.
     */
    public static synchronized void showNext() {
        // Wraps from the last index back to 0. Under isLive, getCurrent() then moves 0 on to 1.
        byte oldIndex = currentIndex;
        currentIndex++;
        if(currentIndex >= instances.length) {
            currentIndex = 0;
        }
        Page form;
        if(oldIndex != currentIndex && (form = getCurrent().buildLoginForm()) != null) {
            getInstance(currentIndex).screen = new ChatScreen(form);
            AppMain.requestRepaint(2);
        }
    }

    /**
     * Refreshes the current service view.
     */
    public static synchronized void refresh() {
        // Unlike showPrevious/showNext, the screen is redrawn even when no login form is needed.
        Page form = getCurrent().buildLoginForm();
        if(form != null) {
            getInstance(currentIndex).screen = new ChatScreen(form);
        }
        AppMain.requestRepaint(2);
    }

    public static synchronized void setCurrentIndex(int newIndex) {
        // Out-of-range values are ignored silently, and the selection stays as it was.
        if(newIndex < 0 || newIndex >= instances.length) {
            return;
        }
        int index = newIndex;
        // Mirrors getCurrent(): under isLive, index 0 is replaced by 1, but no notice is shown
        // here.
        if(Yapp.isLive && index == 0) {
            index = 1;
        }

        currentIndex = (byte) index;
    }

    /**
     * Updates the login state: a login form is needed instead of the contact list.
     */
    public final void updateLoginState() {
        // Reads the static current index and current screen, not this instance's own fields. The
        // result is therefore only meaningful when called on the current service. A logout's
        // needsLogin stays set until a contact list arrives, even while the old list is kept.
        needsLogin = currentIndex != 0 && (needsLogin || getCurrentScreen() == null);
    }

    public final void toggleLayout() {
        try {
            if (screen != null) {
                // Any screen that is not a ContactList fails the cast; the exception is swallowed
                // and the screen is left unchanged.
                screen = ((ContactList) screen).toggleLayout();
            }
        } catch (Exception e) {
        }
    }

    public final void toggleUnreadOnly() {
        try {
            // The cast also fails on a null screen or a non-list screen; screen then keeps its
            // previous value.
            screen = ((ContactList) screen).toggleUnreadOnly();
        } catch (Exception e) {
        }
    }

    private MessengerService(byte index) {
        serviceType = index;

        // The Yapp! Live's login state is always false.
        needsLogin = (index != 0);

        // Service 0 starts with status 1 and every other service with 0; 0 is treated as
        // disconnected in commandAction.
        status = (byte) ((index == 0) ? 1 : 0);

        // Load group icons
        groupIcons = new Image[3];

        // Exactly three group icons are expected per service. For services other than 0, missing
        // ones are borrowed from service 0, which may be constructed here as a side effect. For
        // service 0 itself, a missing icon stays null.
        for(int i = 0; i < 3; i++) {
            try {
                // Try to load service specific group icon.
                groupIcons[i] = Image.createImage("/messager/" + resourceDirs[index] + "/groups/" + i + ".png");
            } catch(Exception e) {
                // Fall back to Yapp! Live group icon.
                if(index != 0) {
                    groupIcons[i] = getInstance((byte) 0).groupIcons[i];
                }
            }
        }

        // Load status icons
        int iconCount = 0;
        // Up to 15 status icons are read. Loading stops at the first missing file, so only a
        // contiguous run starting at 0.png is kept; with 0..6 present, iconCount is 7.
        Image[] icons = new Image[15];

        try {
            for(int i = 0; i < 15; i++) {
                icons[i] = Image.createImage("/messager/" + resourceDirs[index] + "/status/" + i + ".png");
                iconCount++;
            }
        } catch(Exception e) {
        }

        // With no icons at all, service 0 leaves statusIcons null and the size lookup below
        // throws. getInstance() swallows that, so the instance stays null.
        if(iconCount == 0) {
            // Fall back to Yapp! Live status icons
            if(index != 0) {
                statusIcons = getInstance((byte) 0).statusIcons;
            }
        } else {
            statusIcons = new Image[iconCount];
            System.arraycopy(icons, 0, statusIcons, 0, iconCount);
        }


        // Try to load service specific "message" icon. Otherwise fall back to default icon.
        try {
            messageIcon = Image.createImage("/messager/" + resourceDirs[index] + "/message.png");
        } catch(Exception e) {
            messageIcon = defaultMessageIcon;
        }

        // All status icons are assumed to share the size of the first one
        iconWidth = (short) statusIcons[0].getWidth();
        iconHeight = (short) statusIcons[0].getHeight();
    }

    /**
     * Allocates a network packet carrying this service's index.
     *
     * @param type packet type
     *
     * @return the new packet instance
     */
    final Packet createPacket(short type) {
        Packet p = new Packet(type);
        // Every packet built here starts with the service index byte, which is written before any
        // payload.
        p.writeByte(serviceType);
        return p;
    }

    /**
     * Sends a login request with the user's input data and remembers it.
     *
     * @param uin the user's UIN
     * @param password the password corresponding to the user's UIN
     */
    public final void login(String uin, String password) {
        Packet p = createPacket(ProtocolHandler.LOGIN);
        // uin and password are remembered so readLoginState can log in again automatically.
        this.uin = uin;
        this.password = password;
        p.writeString(uin);
        p.writeString(password);
        NetworkSender.enqueue(p);
    }

    /**
     * Handles login replies. An empty reply means a successful login; otherwise
     * the reply holds the error text, which is shown to the user.
     *
     * @param dis the input stream containing the packet's data
     */
    public final void readLoginReply(DataInputStream dis) {
        String errorText;

        try {
            errorText = dis.readUTF();

            // An empty reply string means success; services other than 0 then send a follow-up
            // packet of type 103.
            if(errorText.equals("")) {
                // No errors; the login is successful
                if(serviceType != 0) {
                    NetworkSender.enqueue(createPacket(ProtocolHandler.CONTACT_LIST));
                }
            } else {
                BaseScreen2.messageVisible = false;

                // Forget the saved password when the error is about a wrong password
                if(errorText.indexOf("Неправильный ") >= 0 || errorText.indexOf("Не правильный") >= 0) {
                    if(errorText.indexOf("пароль") >= 0) {
                        RecordStorage.saveRecord("YappStorage", 13 + serviceType, "".getBytes());
                        password = null;
                    }
                }

                AppMain.showAlert("Ошибка авторизации", errorText, (byte) 1);
            }
        } catch(Throwable all) {
            // Checked IOExceptions are passed on unchanged through the unchecked signature.
            throw rethrow(all);
        }
    }

    /**
     * Sets up the local contact list from a contact list packet from the server.
     * If an error occurs during building the list an alert message displays.
     *
     * @param dis the input stream containing the packet's data
     */
    public final void readContactList(DataInputStream dis) {
        try {
            // The stored flag (record 17 + serviceType) chooses between a flat and a grouped
            // contact list.
            boolean flat = RecordStorage.loadBoolean("YappStorage", 17 + serviceType);

            if(flat) {
                screen = new ItemList(this, dis);
            } else {
                screen = new GroupedItemList(this, dis);
            }

            // Only a successfully parsed list clears needsLogin. The loading flag is reset even
            // when parsing fails.
            needsLogin = false;
        } catch(Exception e) {
            AppMain.showAlert("Ошибка", "Не удалось получить список контактов для сервиса " + getName(), (byte) 1);
        }
        BaseScreen2.messageVisible = false;
    }

    /**
     * Gets the messaging service name.
     *
     * @return the messaging service name
     */
    public final String getName() {
        return SERVICE_NAMES[serviceType];
    }

    /**
     * Handles a logout notification. Services other than Yapp! Live log in again
     * with the remembered data when the server allows it, otherwise they show the
     * login form.
     *
     * @param dis the input stream containing the packet's data
     */
    public final void readLoginState(DataInputStream dis) {
        try {
            // Only a byte greater than 0 counts as ok. The trailing error text is optional and is
            // read only while bytes remain in the stream.
            boolean ok = (dis.readByte() > 0);
            String errorMsg = null;

            if(dis.available() > 0) {
                errorMsg = dis.readUTF();
            }

            // A logout always resets the status to 0. Service 0 never re-logs in and never shows
            // the login form here.
            status = 0;

            if(serviceType != 0) {
                // Automatic re-login requires ok from the server and both remembered credentials;
                // readLoginReply may have set password to null.
                if(ok && uin != null && password != null) {
                    login(uin, password);
                } else {
                    needsLogin = true;
                }
            }

            if(errorMsg != null) {
                AppMain.showAlert("Ошибка", errorMsg, (byte) 1);
            }
        } catch(Throwable all) {
            throw rethrow(all);
        }
    }

    /**
     * Requests the service status to be changed to the specified value.
     *
     * @see #readStatus(DataInputStream)
     *
     * @param status the new status
     */
    public final void requestStatus(byte status) {
        Packet p = createPacket(ProtocolHandler.STATUS);
        p.writeByte(status);
        NetworkSender.enqueue(p);
    }

    /**
     * Sets the local status indicator to the status received from the server.
     *
     * @see #requestStatus(byte)
     *
     * @param dis the input stream containing the packet's data
     */
    public final void readStatus(DataInputStream dis) {
        try {
            status = dis.readByte();
        } catch(Throwable all) {
            throw rethrow(all);
        }
    }

    /**
     * Toggles hiding offline contacts, stores the setting and moves the cursor
     * off a hidden contact when hiding was turned on.
     */
    public final void toggleHideOffline() {
        hideOffline = !hideOffline;
        RecordStorage.saveBoolean("YappStorage", 16, hideOffline);
        // The cursor is moved only when hiding is switched on, and the setting is static, so it
        // is shared by all services.
        if(hideOffline && screen != null) {
            ((ContactList) screen).ensureCurrentShown();
        }
    }

    public final void toggleAlerts() {
        alertsOn = !alertsOn;
        // The same pattern as toggleHideOffline, but stored in record 20.
        RecordStorage.saveBoolean("YappStorage", 20, alertsOn);
        if(alertsOn && screen != null) {
            ((ContactList) screen).ensureCurrentShown();
        }
    }

    /**
     * Attaches the item: adds it to the attached contacts in sorted order.
     *
     * @param item item to be attached
     */
    public final void attach(Item item) {
        attachedContacts.addSorted(item);
    }

    /**
     * Detaches the item locally. I.e. doesn't send a request to the
     * server-side.
     *
     * @param item item to be detached
     */
    public final void detach(Item item) {
        int i = attachedContacts.indexOf(item);
        if(i >= 0) {
            // The active index is moved down when an item at or before it is removed, unless it is
            // already 0, so that it keeps pointing at the same buddy.
            if(i <= activeIndex && activeIndex != 0) {
                activeIndex--;
            }
            attachedContacts.removeElementAt(i);
        }
    }

    /**
     * Selects the next attached contact or the previous one if
     * <code>backward</code> is set to true. Both wrap around.
     *
     * @param backward if set to true selects the previous item instead of the
     * next one
     */
    public final void selectAdjacent(boolean backward) {
        ContactList cl = (ContactList) screen;
        if(cl != null) {
            if(attachedContacts.size() > 0) {
                Item item = cl.getCurrent();
                int i = attachedContacts.indexOf(item);
                // If the current item is not attached, the selection restarts at the first
                // attached one.
                if(i < 0) {
                    i = 0;
                } else if(backward) {
                    // Wraps: backward from 0 goes to size-1, and forward past the end goes to 0.
                    if(i <= 0) {
                        i = attachedContacts.size();
                    }
                    i--;
                } else {
                    i++;
                    if(i >= attachedContacts.size()) {
                        i = 0;
                    }
                }
                cl.selectItem((Item) attachedContacts.elementAt(i));
            }
        }
    }

    public final byte getServiceType() {
        return serviceType;
    }

    /**
     * Gets the status icon corresponding to the specified icon identifier.
     *
     * @param idx the status icon ID
     *
     * @return the indexed icon or a blank icon if the index passed is incorrect
     */
    public final Image getStatusIcon(int idx) {
        try {
            // Out-of-range or negative indexes, and a null statusIcons array, yield the 16x16
            // blank icon instead of an exception.
            return statusIcons[idx];
        } catch(Exception e) {
            return blankIcon;
        }
    }

    /**
     * Gets the width used by all status icons.
     *
     * @return the width of the status icons
     */
    public final short getIconWidth() {
        return iconWidth;
    }

    /**
     * Gets the height used by all status icons.
     *
     * @return the height of the status icons
     */
    public final short getIconHeight() {
        return iconHeight;
    }

    /**
     * Gets the icon used for messages of this service.
     *
     * @return the image representing messages
     */
    public final Image getMessageIcon() {
        return messageIcon;
    }

    /**
     * Gets the group icon that represents the specified icon identifier.
     *
     * @param n icon identifier
     *
     * @return  resource image object
     */
    public final Image getGroupIcon(int n) {
        // There is no bounds check: n must be in 0..2.
        return groupIcons[n];
    }

    public final BaseScreen getScreen() {
        return screen;
    }

    /**
     * @return the value of <code>hideOffline</code>
     */
    public static boolean isHideOffline() {
        return hideOffline;
    }

    /**
     * @return inverse of <code>alertsOn</code>
     */
    public static boolean alertsDisabled() {
        return !alertsOn;
    }

    public static Image getDefaultIcon() {
        return defaultMessageIcon;
    }

    /**
     * Gets the current server-side user status for this service.
     *
     * @see #requestStatus(byte)
     *
     * @return the current service status
     */
    public final int getStatus() {
        return status;
    }

    public final void setView(BaseScreen2 s) {
        // The previous screen is recorded before the push so that the view can navigate back.
        s.parent = AppMain.currentScreen;
        AppMain.pushScreen(s);
        chatView = s;
    }

    /**
     * Determines whether the service has unread messages.
     *
     * @return true when it has unread messages, false if not.
     */
    public final boolean hasUnread() {
        return (unread > 0);
    }

    public final Page buildLoginForm() {
        updateLoginState();

        if(needsLogin) {
            Page form = new Page(getName(), (byte) 2, serviceType);

            String uin = RecordStorage.loadString("YappStorage", 11 + serviceType);
            String password = RecordStorage.loadString("YappStorage", 13 + serviceType);

            // Missing values or a lone "\0" are shown as empty fields
            if((uin == null) || uin.equals("\0")) {
                uin = "";
            }
            if((password == null) || password.equals("\0")) {
                password = "";
            }

            // Focus starts on the control at position 1, which is the UIN field.
            form.focusIndex = 1;
            form.addItem(new WrappedText("Введите ваш номер"));
            form.addItem(new TextField("Введите здесь свой UIN", uin, javax.microedition.lcdui.TextField.NUMERIC));
            form.addItem(new WrappedText("Ваш пароль"));
            form.addItem(new TextField("Введите здесь свой пароль", password, javax.microedition.lcdui.TextField.PASSWORD));
            // The box starts checked when a password was saved.
            form.addItem(new CheckItem("Запомнить", (password.length() > 0)));
            form.addItem(new RectCell(20, 6, -2));
            form.addItem(new RectCell(AppMain.contentWidth - 5, 1, Colors.getColor(14)));
            form.addItem(new IconTextItem("Подключиться", new byte[] {ProtocolHandler.LOCAL, 0, 101}));
            form.footer = RefreshAction.createDefaultMenu();
            return form;
        }

        return null;
    }

    /**
     * Gets the title of the current service: its name, followed by " - " and the
     * UIN when one is known.
     *
     * @return the title string
     */
    public static String getTitle() {
        try {
            MessengerService s = getCurrent();
            // Any failure, such as a null instance from getCurrent(), falls back to the fixed
            // title.
            return (s.uin == null || s.uin.length() == 0) ? s.getName() : s.getName() + " - " + s.uin;
        } catch (Exception e) {
            return "Messenger";
        }
    }

    /**
     * Gets the logged out state. When logged out, the app shows a login form for
     * this service.
     *
     * @see #updateLoginState()
     *
     * @return the logged out state of this service
     */
    public final boolean isLoginNeeded() {
        return needsLogin;
    }

    public static int getTabServiceIndex(int tab) {
        // Maps tab position (0..2) relative to the current index, so position 1 is the current
        // service. With index 0 and two services, tab=0 gives -1, which wraps to 1; tab=2 gives 1.
        int idx = tab + currentIndex - 1;
        // A value more than one past either end also maps to 0 or SERVICE_COUNT-1; with two
        // services, tab=2 and index 1 gives 2, which becomes 0.
        return (idx > SERVICE_COUNT - 1) ? 0 : (idx < 0) ? (SERVICE_COUNT - 1) : idx;
    }

    /**
     * Listener of the message text box: sends the typed message or opens the
     * picker for the text box.
     *
     * @param command the executed command
     * @param d the text box
     */
    public final void commandAction(Command command, Displayable d) {
        TextBox tb = (TextBox) d;
        // The contact is looked up before the command is checked, so screen must already be a
        // ContactList.
        Buddy buddy = ((ContactList) screen).findContact(chatTarget);
        if(command == TextEditBox.okCommand) {
            String text = tb.getString();
            if(text != null && text.length() > 0 && text.trim().length() > 0) {
                // Each '~' in the typed text is replaced with '-' before sending.
                text = text.replace('~', '-');
                // While the status is 0, the message is not sent; it is still added to the local
                // chat history below.
                if(buddy.owner.status == 0) {
                    AppMain.showAlert("Ошибка", "Соединение с " + buddy.owner.getName() + " потеряно. Сообщение будет отправлено при повторном подключении.", (byte) 1);
                } else {
                    buddy.sendMessage(text);
                }
                // Smiley encoding applies only to the locally stored copy. The text sent above is
                // the unencoded one.
                text = SmileSet.encodeSmiles(text);

                buddy.addMessage(new ChatMessage(text, true, false, true, System.currentTimeMillis()));
            }
        } else if(command == TextEditBox.smileysCommand) {
            AppMain.pushScreen(new CellPickerScreen(tb, AppMain.currentScreen));
        }
        // Control always returns to the main displayable, even after a picker screen has been
        // pushed.
        Yapp.display.setCurrent(AppMain.instance);
    }

    /**
     * Rethrows the given throwable unchanged, checked or not.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable leaves the method unchanged.
        // The declared return value is never produced.
        throw (T) thrown;
    }
}
