/*
 * Shows the phone's contact book as a scrollable list of name and phone rows, and opens a form for
 * viewing and editing one contact. A PimTask searches the contact book and hands each found record
 * to addRecord, which keys it by ID in records and appends a laid-out row to items while
 * contentHeight grows. The same callback with a null ID pushes the form for that record instead.
 * buildForm keeps each text field in formFields so that saveRecord can copy the edits back before
 * asking PimTask to update or create. The whole list can be written to a record store as text and
 * read back, and each record read back is created again in the contact book.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

import ru.calravo.mobile.AppMain;

/**
 * PIM contact list view with support for import/export via RecordStorage.
 */
public final class ContactScreen extends BaseScreen2 {
   /**
    * Maps each contact's ID string to its Record; addRecord fills it and openSelected looks
    * records up here by a row's payload.
    */
   private Hashtable records = null;
   /**
    * Rows in drawing order; each row's top is set to contentHeight before the row is added, so
    * rows stack with no gaps.
    */
   private Vector items = null;
   /**
    * Keyed by the ValueRecord for ordinary attributes and by "Addr" plus the part number for
    * address parts; replaced by each buildForm call.
    */
   private Hashtable formFields = null;
   private int backgroundColor = Colors.getColor(50);
   /**
    * Added to every row's top when painting, so scrolling down makes it negative.
    */
   private int scrollOffset = 0;
   /**
    * Index 2 is the first contact row, after the spacer and divider that addRecord puts first.
    */
   private int selectedIndex = 2;
   /**
    * Running total of row heights, which is also the top of the next row.
    */
   private int contentHeight = 0;
   private Record currentRecord;
   /**
    * Stays null when PIM is unsupported.
    */
   private PimTask pimTask;
   /**
    * Each command carries a header packet with a code (501 to 506) that handleCommand switches on.
    */
   private static MenuItem editCommand = new MenuItem("Изменить", Packet.buildHeaderPacket((short)501));
   private static MenuItem deleteCommand = new MenuItem("Удалить", Packet.buildHeaderPacket((short)503));
   private static MenuItem createCommand = new MenuItem("Создать", Packet.buildHeaderPacket((short)502));
   private static MenuItem syncCommand = new MenuItem("Синхронизировать", Packet.buildHeaderPacket((short)506));
   private static MenuItem toServerCommand = new MenuItem("На сервер", Packet.buildHeaderPacket((short)504));
   private static MenuItem fromServerCommand = new MenuItem("С сервера", Packet.buildHeaderPacket((short)505));
   private static MenuItem exitCommand = new MenuItem("Выход", Packet.buildHeaderPacket(ProtocolHandler.EXIT));

   /**
    * Without PIM support the list holds only a notice and no PimTask is created, so every
    * command path that touches it is guarded elsewhere by the same AppSettings.pimSupported
    * flag.
    */
   public ContactScreen() {
      this.records = new Hashtable();
      this.items = new Vector();
      this.setFullScreen(isFullScreen());
      if (AppSettings.pimSupported) {
         this.pimTask = new PimTask(this);
         this.pimTask.startSearch(1023);
      } else {
         WrappedText notice;
         (notice = new WrappedText("Ваш телефон не поддерживает PIM API (JSR-75)")).left = 2;
         notice.top = this.contentHeight;
         notice.layout(notice.left, notice.top, 0, AppMain.screenWidth);
         // Leaves six pixels below the notice.
         this.contentHeight += notice.getHeight() + 6;
         this.items.addElement(notice);
      }

   }

   /**
    * With a non-null ID, stores the record and appends its row below the existing content. With a
    * null ID, makes it the current record and pushes its form.
    */
   public final synchronized void addRecord(String id, Record record) {
      if (id != null) {
         this.records.put(id, record);
         // Only before the first contact: a 3-pixel spacer and a 1-pixel divider take indexes 0
         // and 1, which is why selection starts at 2.
         if (this.items.size() == 0) {
            RectCell spacer;
            (spacer = new RectCell(AppMain.contentWidth - 5, 3, -2)).top = this.contentHeight;
            this.contentHeight += spacer.getHeight();
            this.items.addElement(spacer);
            RectCell divider;
            (divider = new RectCell(AppMain.contentWidth - 5, 1, Colors.getColor(14))).top = this.contentHeight;
            this.contentHeight += divider.getHeight();
            this.items.addElement(divider);
         }

         String name;
         // findValue returns the whole serialized attribute, so the type and field prefix must be cut off to
         // leave the value; a record without one yields a null name.
         if ((name = record.findValue("4;105;")) != null) {
            // strip the "4;105;" prefix
            name = name.substring(6);
         }

         String phone = null;

         // Tries keys "4;115;1;" through "4;115;1022;" in order and stops at the first match; if
         // none matches, phone stays null.
         for(int index = 1; phone == null && index < 1023; ++index) {
            phone = record.findValue("4;115;" + index + ";");
         }

         if (phone != null) {
            // The value follows the last ';', so "4;115;16;123" gives "123".
            phone = phone.substring(phone.lastIndexOf(';') + 1);
         }

         ListItem item;
         (item = new ListItem((byte)0, name, phone, (byte)0, id.getBytes())).top = this.contentHeight;
         item.left = 2;
         item.layout(item.left, item.top, 0, AppMain.contentWidth);
         this.contentHeight += item.getHeight();
         this.items.addElement(item);
         return;
      }

      // The null-ID case: the record is not listed, only shown in a form.
      this.currentRecord = record;
      AppMain.pushScreen(this.buildForm(this.currentRecord));
   }

   /**
    * Empties the list and lists the contact book again; PimTask calls it when its update or delete
    * has finished.
    */
   final void reload() {
      this.records.clear();
      this.items.removeAllElements();
      this.contentHeight = 0;
      this.scrollOffset = 0;
      this.selectedIndex = 2;
      this.pimTask.startSearch(1023);
   }

   /**
    * Maps a Contact field constant to its label; any other field gets "Label " followed by its
    * number.
    */
   private static String getLabel(int field) {
      switch(field) {
      case Contact.ADDR:
         return "Адрес:";
      case Contact.BIRTHDAY:
         return "День рождения:";
      case Contact.CLASS:
         return "Класс:";
      case Contact.EMAIL:
         return "E-Mail:";
      case Contact.FORMATTED_ADDR:
         return "Полный адрес:";
      case Contact.FORMATTED_NAME:
         return "Полное имя:";
      case Contact.NAME:
         return "Имя:";
      case Contact.NICKNAME:
         return "Ник:";
      case Contact.NOTE:
         return "Заметки:";
      case Contact.ORG:
         return "Организация:";
      case Contact.TEL:
         return "Телефон:";
      case Contact.TITLE:
         return "Позиция:";
      case Contact.UID:
         return "ID:";
      case Contact.URL:
         return "Сайт:";
      default:
         return "Label " + field;
      }
   }

   /**
    * Copies edited form text back into the record's attributes, then updates when the record
    * carries an ID (the UID field) and inserts otherwise.
    */
   public final void saveRecord(Record record) {
      String recordId = null;
      if (record != null) {
         for(int index = 0; index < record.entries.size(); ++index) {
            ValueRecord attribute;
            // The UID value decides between update and insert below.
            if ((attribute = record.getAttribute(index)).field == Contact.UID) {
               recordId = attribute.stringValue;
            }

            // Address parts are read from their own per-part fields, not from the attribute's
            // entry.
            if (attribute.field != Contact.ADDR) {
               TextField field = (TextField)this.formFields.get(attribute);
               String text;
               if (field != null) {
                  text = field.getText();
                  switch(attribute.type) {
                  case PIMItem.BOOLEAN:
                     // Only the exact text "Да" gives true; anything else gives false.
                     attribute.boolValue = text.equals("Да");
                     break;
                  case PIMItem.DATE:
                     // Empty text becomes 0; non-numeric text keeps the old value.
                     try {
                        attribute.longValue = text != null && text.length() > 0 ? Long.parseLong(text) : 0L;
                     } catch (NumberFormatException e) {
                     }
                     break;
                  case PIMItem.INT:
                     try {
                        attribute.intValue = text != null && text.length() > 0 ? Integer.parseInt(text) : 0;
                     } catch (NumberFormatException e) {
                     }
                     break;
                  case PIMItem.STRING:
                     attribute.stringValue = text;
                  }
               }
            } else if (attribute.stringArray != null) {
               for(int part = 0; part < attribute.stringArray.length; ++part) {
                  TextField partField = (TextField)this.formFields.get("Addr" + part);
                  String text = partField.getText();
                  attribute.stringArray[part] = text;
               }
            }
         }

         System.out.println(record.toString());
         if (recordId != null) {
            this.pimTask.startUpdate(record, recordId);
            return;
         }

         // No ID was found here, so recordId is null.
         this.pimTask.startCreate(record, recordId);
         return;
      }

   }

   /**
    * Serialize all PIM records to a single string, separated by '\r'.
    *
    * @return serialized form
    */
   private String serialize() {
      // Each record's text already joins its attributes with '\n', so '\r' here separates records;
      // loadFromBytes splits on the same two characters.
      Enumeration entries = this.records.elements();
      StringBuffer buffer = new StringBuffer();

      while(entries.hasMoreElements()) {
         Record record = (Record)entries.nextElement();
         if (buffer.length() > 0) {
            buffer.append("\r");
         }

         buffer.append(record);
      }

      return buffer.toString();
   }

   /**
    * Does the reverse of serialize: splits on '\r' into records and on '\n' into attributes. Null
    * data leaves the list untouched; otherwise the list is emptied before any record is parsed.
    */
   private void loadFromBytes(byte[] data, boolean reload) {
      String[] lines;
      if (data != null && (lines = StringUtils.splitString(new String(data), "\r")) != null) {
         this.records.clear();
         this.items.removeAllElements();
         this.contentHeight = 0;
         this.scrollOffset = 0;
         this.selectedIndex = 2;

         for(int index = 0; index < lines.length; ++index) {
            Record record = new Record();
            String[] fields;
            int fieldCount = (fields = StringUtils.splitString(lines[index], "\n")).length;
            String recordId = null;

            for(int fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {
               ValueRecord attribute;
               record.addAttribute(attribute = new ValueRecord(fields[fieldIndex]));
               if (attribute.field == Contact.UID) {
                  recordId = attribute.stringValue;
               }
            }

            // Lines without an ID attribute are dropped. Each record gets its own task, since the
            // creates run at the same time; each new contact joins the list under its new UID.
            if (recordId != null) {
               new PimTask(this).startCreate(record, recordId);
            }
         }

      }
   }

   /**
    * Codes match the packets of the static menu commands; 506 and unknown codes do nothing.
    */
   public final void handleCommand(short command) {
      UiControl selected;
      String serialized;
      String recordId;
      switch(command) {
      case 501:
         this.openSelected();
         return;
      case 502:
         this.pimTask.startFieldListing();
         return;
      case 503:
         // Acts only when the selection is inside the list and its row carries a payload, which
         // for contact rows is the ID.
         if (this.selectedIndex < this.items.size() && (selected = (UiControl)this.items.elementAt(this.selectedIndex)).payload != null) {
            recordId = new String(selected.payload);
            this.pimTask.startDelete(recordId);
            return;
         }
         break;
      case 504:
         if ((serialized = this.serialize()) != null) {
            // The save here and the load under 505 use the same store name and record number, so
            // 505 reads back what 504 wrote.
            RecordStorage.saveString("YappStorage", 22, serialized);
            return;
         }

         return;
      case 505:
         byte[] stored = RecordStorage.loadRecord("YappStorage", 22);
         this.loadFromBytes(stored, true);
         return;
      case 506:
      default:
      }
   }

   /**
    * Without PIM support there is no menu to open.
    */
   public final void onSoftKeyLeft() {
      if (!AppSettings.pimSupported) {
         return;
      } else {
         this.resolveMenu();
         this.menuOpen = true;
         AppMain.requestRepaint(4);
      }
   }

   protected final void openSelected() {
      if (AppSettings.pimSupported && this.items.size() != 0) {
         UiControl selected;
         if ((selected = (UiControl)this.items.elementAt(this.selectedIndex)).payload != null) {
            String recordId = new String(selected.payload);
            // Finds the record by the ID stored in the row's payload.
            this.currentRecord = (Record)this.records.get(recordId);
            System.out.println(this.currentRecord.toString());
            AppMain.pushScreen(this.buildForm(this.currentRecord));
         }

      }
   }

   /**
    * Adds one labelled text field per shown attribute. formFields is replaced first, so saveRecord
    * reads only this form's fields.
    */
   private ListScreen buildForm(Record record) {
      ListScreen form = new ListScreen(this, record, "Сохранить", "Назад");
      this.formFields = new Hashtable();

      for(int index = 0; index < record.entries.size(); ++index) {
         ValueRecord attribute;
         // fields PHOTO to REVISION and the ID (UID) get no form field
         if (((attribute = record.getAttribute(index)).field < Contact.PHOTO || attribute.field > Contact.REVISION) && attribute.field != Contact.UID) {
            String value = null;
            switch(attribute.type) {
            case PIMItem.BOOLEAN:
               value = attribute.boolValue ? "Да" : "Нет";
               break;
            case PIMItem.DATE:
               value = "" + attribute.longValue;
               break;
            case PIMItem.INT:
               value = "" + attribute.intValue;
               break;
            case PIMItem.STRING:
               if (attribute.stringValue != null) {
                  value = attribute.stringValue;
               } else {
                  value = "";
               }
               break;
            case PIMItem.STRING_ARRAY:
               if (attribute.field == Contact.ADDR && attribute.stringArray != null) {
                  // one field per address part
                  for(int part = 0; part < attribute.stringArray.length; ++part) {
                     // Every part gets the same address label.
                     String partLabel = getLabel(attribute.field);
                     TextField partField = form.addItem(partLabel, attribute.stringArray[part], null, (short)64, 0);
                     // The "Addr" plus index keys match those saveRecord reads, and continue skips
                     // the general field added below.
                     this.formFields.put("Addr" + part, partField);
                  }
                  continue;
               }

               // Other string-array fields are shown through stringValue.
               value = "" + attribute.stringValue;
            }

            String label;
            // Nonzero attributes, as on phone numbers, are labelled by their bit value instead of
            // by field.
            if (attribute.attributes > 0) {
               switch(attribute.attributes) {
               case Contact.ATTR_ASST:
                  label = "Добавочный:";
                  break;
               case Contact.ATTR_AUTO:
                  label = "По умолчанию:";
                  break;
               case Contact.ATTR_FAX:
                  label = "Факс:";
                  break;
               case Contact.ATTR_HOME:
                  label = "Домашний:";
                  break;
               case Contact.ATTR_MOBILE:
                  label = "Мобильный:";
                  break;
               case Contact.ATTR_OTHER:
                  label = "Другой телефон:";
                  break;
               case Contact.ATTR_PAGER:
                  label = "Пейджер:";
                  break;
               case Contact.ATTR_PREFERRED:
                  label = "Основной:";
                  break;
               case Contact.ATTR_SMS:
                  label = "Для сообщений:";
                  break;
               case Contact.ATTR_WORK:
                  label = "Рабочий:";
                  break;
               default:
                  label = "ATTR: " + attribute.attributes;
               }
            } else {
               label = getLabel(attribute.field);
            }

            // Each field is keyed by its attribute object so saveRecord can find it.
            TextField field = form.addItem(label, value, null, (short)64, 0);
            this.formFields.put(attribute, field);
         }
      }

      return form;
   }

   /**
    * Moves the selection up one row, and undoes the step if that row can't take focus.
    */
   protected final void scrollUp() {
      // Without contact rows (no contacts yet, or only the notice) there is nothing to select.
      if (this.selectedIndex >= this.items.size()) {
         return;
      }

      if (this.selectedIndex > 0) {
         --this.selectedIndex;
      }

      UiControl selected = (UiControl)this.items.elementAt(this.selectedIndex);

      int offset;
      if (!selected.isFocusable()) {
         ++this.selectedIndex;
         selected = (UiControl)this.items.elementAt(this.selectedIndex);
      }

      // If the row's top is above the view, scrolls by the overshoot: a row at top 40 with
      // scrollOffset -50 gives -10, and scrollOffset becomes -40, so the row sits at the top.
      if ((offset = selected.top + this.scrollOffset) < 0) {
         this.scrollOffset -= offset;
      }

   }

   /**
    * Moves the selection down one row, and undoes the step if that row can't take focus.
    */
   protected final void scrollDown() {
      if (this.selectedIndex >= this.items.size()) {
         return;
      }

      if (this.selectedIndex < this.items.size() - 1) {
         ++this.selectedIndex;
      }

      UiControl selected = (UiControl)this.items.elementAt(this.selectedIndex);

      int offset;
      if (!selected.isFocusable()) {
         --this.selectedIndex;
         selected = (UiControl)this.items.elementAt(this.selectedIndex);
      }

      // Uses the space between the row's bottom and the height getContentHeight returns. With a
      // height of 200, a row at top 220 that is 20 high, and no scroll, this gives -40, so
      // scrollOffset becomes -46, leaving six spare pixels.
      if ((offset = this.getContentHeight() - (selected.top + this.scrollOffset + selected.getHeight())) < 0) {
         this.scrollOffset += offset - 6;
      }

   }

   protected final void onUp() {
      this.scrollUp();
   }

   protected final void scrollBy(int amount) {
   }

   protected final void setScrollPosition(int position) {
   }

   protected final void onLeft() {
   }

   protected final void onCancel() {
   }

   protected final void onFire() {
      this.openSelected();
   }

   protected final void onHelp() {
   }

   protected final void onRight() {
   }

   protected final void scrollStep(boolean up) {
   }

   protected final void onDown() {
      this.scrollDown();
   }

   public final int getScreenType() {
      return 9;
   }

   public final void onSoftKeyRight() {
      AppMain.back();
   }

   public final void paintContent(Graphics graphics) {
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
      // The menu is rebuilt on each paint, so presetMenu is null whenever PIM is unsupported.
      this.presetMenu = this.createMenu();
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Rows are drawn in content coordinates shifted by the scroll and by the screen body's top.
      int shift = this.scrollOffset + this.top;
      graphics.setClip(0, this.top, AppMain.screenWidth, this.height);
      graphics.translate(0, shift);
      if (this.items.size() > 0) {
         synchronized(this.items) {
            for(int index = 0; index < this.items.size(); ++index) {
               UiControl item = (UiControl)this.items.elementAt(index);
               // The selected row gets the highlight only if it can take focus.
               if (index == this.selectedIndex && item.isFocusable()) {
                  item.paintSelected(graphics);
               } else {
                  item.paint(graphics);
               }
            }
         }
      }

      // Restores the translation and the caller's clip before the scrollbar and menu bar are
      // drawn.
      graphics.translate(0, -shift);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      if (this.contentHeight > 0) {
         // Thumb size is the view-to-content ratio: a 200-pixel view over 400 pixels of content
         // gives a 100-pixel thumb. Content no taller than the view gives a thumb that fills it.
         int thumbHeight = this.height * this.height / Math.max(this.contentHeight, this.height);
         // The thumb moves in proportion to the scroll: a scrollOffset of -100 with a 200-pixel
         // view over 400 pixels of content puts it 50 pixels below the top.
         int thumbY = this.height * -this.scrollOffset / this.contentHeight + this.top;
         int trackX = AppMain.screenWidth - AppMain.scrollTrack.getWidth();
         int trackWidth = AppMain.screenWidth - trackX;
         graphics.drawRegion(AppMain.scrollTrack, 0, 0, trackWidth, this.height, Sprite.TRANS_NONE, trackX, this.top, Graphics.TOP | Graphics.LEFT);
         int thumbWidth = AppMain.scrollThumb.getWidth();
         graphics.drawRegion(AppMain.scrollThumb, 0, 0, thumbWidth, thumbHeight, Sprite.TRANS_NONE, trackX, thumbY, Graphics.TOP | Graphics.LEFT);
      }

      this.paintMenuBar(graphics);
   }

   public final String getLeftLabel() {
      // With no menu, as without PIM support, the left soft key has no label.
      if (this.presetMenu == null) {
         return "";
      } else {
         return !this.menuOpen ? "Меню" : "Выбрать";
      }
   }

   public final String getRightLabel() {
      String label = "Назад";
      // Right key reads "Отмена" while the menu or a message is showing.
      if (this.menuOpen || this.messageVisible) {
         label = "Отмена";
      }

      return label;
   }

   /**
    * Builds the command menu in the order it is shown; returns null without PIM support.
    */
   protected final MenuItem createMenu() {
      if (!AppSettings.pimSupported) {
         return null;
      } else {
         MenuItem root;
         (root = new MenuItem("PIM Menu")).addChild(createCommand);
         root.addChild(editCommand);
         root.addChild(deleteCommand);
         root.addChild(fromServerCommand);
         root.addChild(toServerCommand);
         root.addChild(syncCommand);
         root.addChild(exitCommand);
         return root;
      }
   }
}
