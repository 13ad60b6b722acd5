package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

/**
 * Базовый класс для элементов контакт-листа
 */
public abstract class Item implements CommandListener, PositionListener {
    /**
     * Уровень вложенности (0 - верхний)
     */
    int level = 0;

    /**
     * Владелец, по сути - сервис
     */
    final MessengerService owner;

    /**
     * Команда "Принять"
     */
    static final Command acceptCmd = new Command("Принять", Command.OK, 0);

    /**
     * Команда подтверждения удаления
     */
    private static Command deleteConfirmCmd = new Command("Удалить",
            Command.OK, 0);

    /**
     * Команда "Переместить"
     */
    static final Command moveCmd = new Command("Переместить", Command.OK, 0);

    /**
     * Команда переименования
     */
    static final Command renameCmd = new Command("Переименовать", Command.OK,
            0);

    /**
     * Команда удаления
     */
    static final Command deleteCmd = new Command("Удалить", Command.OK, 0);

    /**
     * Команда "Отправить запрос"
     */
    static final Command sendRequestCmd = new Command("Отправить запрос", Command.OK, 0);

    /**
     * Команда добавления контакта
     */
    private static Command addContactCmd = new Command("Добавить",
            Command.OK, 0);

    /**
     * Команда добавления группы
     */
    private static Command addGroupCmd = new Command("Добавить", Command.OK,
            0);

    /**
     * Изменить статус
     */
    private static Command changeStatusCmd = new Command("Изменить статус",
            Command.OK, 0);

    /**
     * Команда отмены действия
     */
    static final Command cancelCmd = new Command("Отмена", Command.CANCEL, 0);

    /**
     * These byte ids are the action codes that executeMenuAction switches on.
     */
    static final MenuItem renameItem = new MenuItem((byte) 102,
            "Переименовать");

    static final MenuItem infoItem = new MenuItem((byte) 103,
            "Информация");

    static final MenuItem historyItem = new MenuItem((byte) 118,
            "История сообщений");

    static final MenuItem deleteItem = new MenuItem((byte) 104, "Удалить");

    static final MenuItem moveToGroupItem = new MenuItem(
            (byte) 105, "Переместить в группу");

    static final MenuItem addToListItem = new MenuItem((byte) 107,
            "Добавить в список");

    static final MenuItem addUserItem = new MenuItem((byte) 108, "Пользователя");

    static final MenuItem addGroupItem = new MenuItem((byte) 109, "Группу");

    static final MenuItem clearItem = new MenuItem((byte) 106, "Очистить");

    static final MenuItem attachItem = new MenuItem((byte) 119, "Прикрепить");

    static final MenuItem detachItem = new MenuItem((byte) 120, "Открепить");

    /**
     * Id 124 opens the status list in executeMenuAction.
     */
    static final MenuItem myStatusItem;

    static final MenuItem clearHistoryItem, quoteItem, writeItem;

    static {
        clearHistoryItem = new MenuItem((byte) 121, "Очистить сообщения");
        quoteItem = new MenuItem((byte) 122, "Цитировать");
        new MenuItem((byte) 101, "Написать");
        myStatusItem = new MenuItem((byte) 124,
                "Мой статус");
        writeItem = new MenuItem((byte) 123, "Написать");
    }

    /**
     * Сравнивает с другим
     *
     * @param other Другой сравниваемый
     * @return Результат сравнения
     */
    public abstract int compareWith(final Item other);

    /**
     * Сравнивает по числу непрочитанных сообщений (режим -127 в SortedVector)
     *
     * @param other Другой сравниваемый
     * @return Результат сравнения
     */
    public int compareByUnread(final Item other) {
        return compareWith(other);
    }

    /**
     * Сравнивает с другим на равенство
     *
     * @param other Другой сравниваемый
     * @return {@code true}, если они одинаковые
     */
    public abstract boolean matches(final Item other);

    /**
     * Равенство по {@code matches}, для поиска в SortedVector и Vector
     */
    public boolean equals(final Object other) {
        return other instanceof Item && matches((Item) other);
    }

    /**
     * Создаёт пустой элемент с владельцем {@code owner}
     *
     * @param owner Владелец
     */
    Item(final MessengerService owner) {
        this.owner = owner;
    }

    /**
     * @return Экран-владелец
     */
    final ContactList getScreen() {
        return (ContactList) owner.getScreen();
    }

    /**
     * @return Уровень вложенности
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Генерирует меню для конкретного экземпляра
     *
     * @return Сгенерированное меню
     */
    public abstract MenuItem buildMenu();

    /**
     * @return Показывается ли строка в списке
     */
    public abstract boolean isVisible();

    /**
     * Создаёт экран переименования
     *
     * @return Созданный экран
     */
    protected abstract Displayable createRenameScreen();

    /**
     * Создаёт экран выбора группы
     *
     * @return Созданный экран
     */
    protected abstract Displayable createGroupSelectScreen();

    protected abstract Displayable createDeleteScreen();

    protected abstract int getGroupId();

    /**
     * Создаёт экран информации
     *
     * @return Созданный экран
     */
    protected abstract Displayable createInfoScreen();

    /**
     * Создаёт экран истории
     *
     * @return Созданный экран
     */
    protected abstract Displayable createHistoryScreen();

    /**
     * Создаёт экран добавления в список
     *
     * @return Созданный экран
     */
    protected abstract Displayable createAddToListScreen();

    /**
     * Выполняет действие по индексу, сгенерированному в {@code buildMenu}
     *
     * @param action Выбранное действие
     */
    public final void executeMenuAction(final int action) {
        Displayable d = null;

        // Any screen built here gets this item as its command listener, so its commands arrive in
        // commandAction.
        switch (action) {
            // Пользователя
            case 108: {
                // Accepts a numeric id of up to 50 characters. The group name below allows up to
                // 25.
                d = new TextBox("Идентификатор пользователя ",  "", 50,
                        TextField.NUMERIC);
                d.addCommand(cancelCmd);
                d.addCommand(addContactCmd);
                break;
            }
            // Группу
            case 109: {
                d = new TextBox("Название новой группы ", "", 25, TextField.ANY);
                d.addCommand(cancelCmd);
                d.addCommand(addGroupCmd);

                break;
            }
            // Переименовать
            case 102: {
                d = createRenameScreen();
                break;
            }
            // Информация
            case 103: {
                d = createInfoScreen();
                break;
            }
            // История сообщений
            case 118: {
                d = createHistoryScreen();
                break;
            }
            // Удалить
            case 104: {
                d = createDeleteScreen();
                break;
            }
            // Переместить в группу
            case 105: {
                d = createGroupSelectScreen();
                break;
            }
            // Добавить в список
            case 107: {
                d = createAddToListScreen();
                break;
            }
            // Очистить
            case 106: {
                // If no group matches, no screen is shown.
                GroupItem group = getScreen().findGroup(getGroupId());

                if (group == null) {
                    d = null;
                } else {
                    Alert confirmAlert = new Alert(
                            "Удалить всех пользователей из группы "
                                    + group.name + '?');
                    confirmAlert.addCommand(cancelCmd);
                    confirmAlert.addCommand(deleteConfirmCmd);
                    d = confirmAlert;
                }

                break;
            }
            // Codes 119 to 122 act immediately and open no screen.
            case 119: {
                owner.attach(this);
                break;
            }
            case 120: {
                owner.detach(this);
                break;
            }
            case 121: {
                clearHistory();
                break;
            }
            case 122: {
                quoteMessage();
                break;
            }
            case 123: {
                if (owner != null) {
                    // Code 123 requires this item to be a Buddy. The text box listens to owner,
                    // not to this item, and d stays null, so the shared code below skips it.
                    ((Buddy) this).write(null);
                }
                break;
            }
            case 124: {
                final List statusList = new List("Укажите новый статус", List.IMPLICIT,
                        Buddy.STATUS_NAMES, null);
                // The owner's current status is preselected. List positions are status codes, and
                // commandAction sends the selected index as the new status.
                statusList.setSelectedIndex(this.owner.getStatus(), true);
                statusList.addCommand(cancelCmd);
                statusList.addCommand(changeStatusCmd);
                d = statusList;
                break;
            }
        }

        if (d != null) {
            d.setCommandListener(this);
            Yapp.display.setCurrent(d);
        }
    }

    /**
     * Очищает историю данного контакта
     */
    public abstract void clearHistory();

    /**
     * Цитирует сообщение данного контакта
     */
    public abstract void quoteMessage();

    /**
     * Обрабатывает выбранную команду
     *
     * @param cmd Команда
     * @param d   Экран, на котором выбрана команда
     */
    public void commandAction(final Command cmd, final Displayable d) {
        try {
            // Commands are matched by reference. addContactCmd and addGroupCmd share a label, as
            // do deleteConfirmCmd and deleteCmd, which remove with modes 0 and 1.
            if (cmd == renameCmd) {
                TextBox t = (TextBox) d;
                String str = t.getString();
                // The same entered string goes to both setters.
                sendRename(str);
                setName(str);
            } else if (cmd == sendRequestCmd) {
                GroupItem group = getScreen().getGroup(((List)d).getSelectedIndex());
                sendRequest(group.groupId);
            } else if (cmd == addContactCmd) {
                TextBox t = (TextBox) d;
                String str = t.getString();

                getScreen().addContactToGroup(str, getGroupId());
            } else if (cmd == addGroupCmd) {
                TextBox t = (TextBox) d;
                String str = t.getString();

                // The new group name goes out in an ADD_GROUP packet.
                Packet p = getScreen().owner.createPacket(ProtocolHandler.ADD_GROUP);
                p.writeString(str);
                NetworkSender.enqueue(p);
            } else if (cmd == deleteConfirmCmd) {
                removeContacts(-1, (byte) 0);
            } else if (cmd == deleteCmd) {
                removeContacts(-1, (byte) 1);
            } else if (cmd == moveCmd) {
                GroupItem group = getScreen().getGroup(
                        ((List) d).getSelectedIndex());
                moveToGroup(group.groupId);
            } else if (cmd == changeStatusCmd) {
                byte status = (byte) ((List) d).getSelectedIndex();
                owner.requestStatus(status);
            }
        } catch (Exception e) {
            /* Игнорируем ошибки обработчика команд */
        }

        // Runs after every command, including cancel and any handler that failed. It returns to
        // the last main screen and forces a repaint.
        if (AppMain.lastDisplayable != null) {
            Yapp.display.setCurrent(AppMain.lastDisplayable);
            BaseScreen2.repaintNeeded = true;
        }
    }

    /**
     * Устанавливает новое имя у себя
     *
     * @param name Новое имя
     */
    protected abstract void setName(String name);

    protected abstract void sendRequest(final int groupId);

    /**
     * Перемещает в указанную группу
     *
     * @param groupId Идентификатор группы
     */
    protected abstract void moveToGroup(final int groupId);

    /**
     * Удаляет из списков
     *
     * @param listId Идентификатор списка
     * @param mode Режим: 1 - удалить, 0 - очистить группу
     */
    protected abstract void removeContacts(final int listId, final byte mode);

    /**
     * Отправляет на сервер запрос переименования
     *
     * @param newName Новое имя
     */
    protected abstract void sendRename(final String newName);

    /**
     * Возвращает заголовок
     *
     * @return Заголовок
     */
    protected abstract String getName();

    /**
     * Выбор строки (FIRE или касание): контакт открывает переписку, группа сворачивается или
     * разворачивается
     */
    public abstract void activate();

    /**
     * @return Является ли этот объект группой
     */
    public abstract boolean isGroup();

    public final void onPointerPressed(final int x, final int y) {
        /* Игнорируем */
    }

    public final void onPointerReleased(final int x, final int y) {
        // A release activates the item; a press is ignored.
        activate();
    }
}
