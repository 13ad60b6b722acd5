package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import ru.calravo.mobile.AppMain;

/**
 * Page of UiControls laid out in rows; the items vector is the lock for changes to the list.
 */
public final class Page implements ItemContainer {
	public boolean persistent = true;
	public boolean dirty = false;
	public boolean locked = false;
	public boolean newStack = false;
	public static ImageCell[] commands = null;
	public byte type;
	public MenuItem titleBar = null;
	public MenuItem footer = null;
	/**
	 * Vertical scroll offset.
	 */
	public int scrollY = 0;
	public int scrollDelta;
	public int contentHeight = 0;
	public byte flags = 0;
	public long timerDeadline = Long.MAX_VALUE;
	/**
	 * Index of the focused item, -1 when nothing is focused.
	 */
	public int focusIndex = -1;
	private int itemWidth;
	public String title = null;
	/**
	 * Background colour.
	 */
	public int background = Colors.getColor( 50 );
	public final Vector items = new Vector();
	/**
	 * Whether page elements have been laid out.
	 */
	public boolean laidOut = false;
	/**
	 * Action sent once when timerDeadline passes.
	 */
	public byte[] timerAction = null;
	private int minHeight = 0;
	private BaseScreen2 screen = null;

	public int offset = 0;
	/**
	 * Delay in ms before timerAction is sent, counted from when the page is shown.
	 */
	public int timeout = 0;
	public boolean replaceTop = false;
	public boolean rememberScroll = false;
	public boolean closable = false;

	/**
	 * Creates page with no flags.
	 * 
	 * @param title - Page title.
	 */
	public Page( String title ) {
		this( title, (byte)1, (byte)0 );
	}

	/**
	 * Creates page with flags.
	 * 
	 * @param title - Page title.
	 * @param type - Page type.
	 * @param flags - Bitmask with page creation flags.
	 */
	public Page( String title, byte type, byte flags ) {
		// Width available to items, e.g. canvas 240 and scroll bar 8 give 240 - 2 - 7 = 231. It is
		// computed once, so pages must be built after canvasWidth is known.
		itemWidth = AppMain.canvasWidth - 2 - (AppMain.scrollTrack.getWidth() - 1);
		this.title = title;
		this.type = type;
		this.flags = flags;
		this.screen = AppMain.currentScreen;
	}

	/**
	 * Add UiControl on page.
	 * 
	 * @param item - UiControl to add.
	 */
	public final void addItem( UiControl item ) {
		synchronized( items ) {
			item.container = this;
			items.addElement( item );
		}
	}

	/**
	 * Index 0 never matches. Each matching command is appended again and focus goes back to the
	 * first item.
	 */
	public final void handleCommand( int idx ) {
		if( commands != null && idx != 0 ) {
			for( int i = 0; i < commands.length; i++ ) {
				if( commands[i].index == idx ) {
					focusIndex = 0;
					addItem( commands[i] );
				}
			}
		}
	}

	public final String toString() {
		return "[" + type + "] " + title;
	}

	/**
	 * Moves every item below this one by the change in its bottom edge, e.g. top 100 and height 30
	 * with the next item at 120 shift the rest, and contentHeight, by 10.
	 */
	public final void notifyChanged( UiControl item ) {
		int i = items.indexOf( item );
		int h = item.getHeight();
		if( i + 1 < items.size() ) {
			// Если есть следующие элементы, то на них влияет
			// существование этого.
			UiControl next = (UiControl)items.elementAt( i + 1 );
			int d = (item.top + h) - next.top;
			// Передвигаем все нижние элементы на дельту
			for( int k = i + 1; k < items.size(); k++ ) {
				UiControl it = (UiControl)items.elementAt( k );
				it.moveY( d );
			}
			contentHeight += d;
		}
		// If the changed item now starts above the view, the view scrolls up to its top.
		if( this.scrollY > item.top ) {
			this.scrollY = item.top;
		}
	}

	public final boolean contains( int x, int y ) {
		if( screen == null ) {
			screen = AppMain.currentScreen;
		}
		return !BaseScreen2.isOutside( x, y );
	}

	public final UiControl getFocusedItem() {
		// A focusIndex that is out of range, including -1, gives null.
		try {
			return (UiControl)items.elementAt( focusIndex );
		} catch( Exception e ) {
			return null;
		}
	}

	/**
	 * Moves focus up: to the previous focusable item if the focused one is in view, otherwise to
	 * the lowest focusable item in view.
	 */
	public final void focusPrevious() {
		int viewHeight = screen.updateHeight(); // Getting form height
		boolean hasFocusOnScreen = isFocusInView();
		int idx = hasFocusOnScreen ? findPrevVisible() : findLastVisible( scrollY, viewHeight );

		synchronized( items ) {
			if( idx != -1 && (((UiControl)items.elementAt( idx )).top + ((UiControl)items.elementAt( idx )).getHeight() >= scrollY) ) {
				focusIndex = idx;

				// Scrolling screen up
				if( ((UiControl)items.elementAt( idx )).top < scrollY ) {
					// Negative delta that leaves a 6 px margin, e.g. top 90 with scrollY 100 gives
					// -16.
					scrollDelta = ((UiControl)items.elementAt( idx )).top - scrollY - 6;
				}
			} else {
				// No usable item above, so the view scrolls up 40 px unless it is already at the
				// top.
				if( scrollY > 0 ) {
					// Can't focus something previous and fully invisible
					scrollDelta = -40;
					if( scrollY <= 0 )
						scrollY = 0;
				}
			}
		}
	}

	/**
	 * Moves focus down: to the next focusable item if the focused one is in view, otherwise to the
	 * first focusable item in view.
	 */
	public final void focusNext() {
		// Вычисляем прямоугольник экрана
		int viewHeight = screen.updateHeight(); // Getting form height
		boolean inView = isFocusInView();
		// Вычисляем новый индекс
		int idx = inView ? findNextVisible() : findFirstVisible( scrollY, viewHeight );
		// Ищем итем с данным индексом
		synchronized( items ) {
			if( idx != -1 && ((UiControl)items.elementAt( idx )).top < (scrollY + viewHeight) ) { // Есть элемент, видимый на экране
				UiControl it = (UiControl)items.elementAt( idx );
				focusIndex = idx;
				if( (it.top + it.getHeight()) > (scrollY + viewHeight) ) {
					// Нельзя перепрыгивать выше
					viewHeight = screen.updateHeight();
					if( (it.top + it.getHeight()) > (scrollY + viewHeight) ) {
						scrollDelta = it.getHeight();
					}
				}
			} else {
				// Прокручиваем список на 40 пикселей вниз
				if( viewHeight < contentHeight ) {
					scrollDelta = 40;
				}
				// Устанавливаем позицию скрола в конец страницы
				if( (scrollY + viewHeight) > contentHeight && viewHeight < contentHeight ) {
					scrollY = (contentHeight - viewHeight);
				}
				// Проверяем, что текущий индекс видим
				// Первый видимый
				viewHeight = screen.updateHeight();
				idx = findNextVisible();
				synchronized( items ) {
					// Accepted only when nothing was focused or the next item is fully inside the
					// view.
					if( idx != -1 && (focusIndex == -1 || (((UiControl)items.elementAt( idx )).top + ((UiControl)items.elementAt( idx )).getHeight()) <= (scrollY + viewHeight)) ) { // Если контрол готов и виден
						focusIndex = idx;
					}
				}
			}
		}
	}

	/**
	 * Checks something is focused and visible
	 * 
	 * @return boolean
	 */
	private boolean isFocusInView() {
		boolean inView = false;
		synchronized( items ) {
			// A partly visible item counts as in view.
			if( focusIndex > -1 && (((UiControl)items.elementAt( focusIndex )).top + ((UiControl)items.elementAt( focusIndex )).getHeight()) > scrollY && ((((UiControl)items.elementAt( focusIndex )).top) < (scrollY + screen.updateHeight())) ) { // Если
				// контрол
				// готов
				// и
				// виден
				inView = true;
			}
		}
		return inView;
	}

	/**
	 * Find next UiControl (after item selected by focusIndex) that can be focused.
	 * 
	 * @return Index (in items array) of UiControl that can be focused. -1 when
	 *         nothing found.
	 */
	private int findNextVisible() {
		// Находим первый итем
		if( items.size() > 0 ) {
			boolean found = false;
			// With focusIndex -1 the search starts at the first item.
			int idx = focusIndex + 1;
			synchronized( items ) {
				while( idx < items.size() && !found ) {
					UiControl it = (UiControl)items.elementAt( idx );
					if( it != null && it.isFocusable() ) {
						found = true;
					} else {
						idx++;
					}
				}
			}
			if( found )
				return idx;
		}
		return -1;

	}

	/**
	 * Find first focusable UiControl within the given vertical range.
	 * 
	 * @return Index (in items array) of UiControl that can be focused. -1 when
	 *         nothing found.
	 */
	private int findFirstVisible( int top, int height ) {
		if( items.size() > 0 ) {
			boolean found = false;
			int idx = 0;
			synchronized( items ) {
				while( idx < items.size() && !found ) {
					UiControl it = (UiControl)items.elementAt( idx );
					// Overlap test: an item counts as soon as any part of it lies inside [top, top
					// + height).
					if( (it.top + it.getHeight()) > top && it.top < (top + height) && it.isFocusable() ) { // Если
						// контрол
						// готов
						// и виден
						found = true;
					} else {
						idx++;
					}
				}
			}
			if( found ) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Find UiControl that can be focused and located before focused one.
	 * 
	 * @return Index (in items array) of UiControl that can be focused. -1 when
	 *         nothing found.
	 */
	private int findPrevVisible() {
		// Находим первый итем
		if( items.size() > 0 ) {
			boolean found = false;
			int idx = focusIndex - 1;
			synchronized( items ) {
				while( idx >= 0 && !found ) {
					UiControl it = (UiControl)items.elementAt( idx );
					if( it != null && it.isFocusable() ) {
						found = true;
					} else {
						idx--;
					}
				}

			}
			if( found )
				return idx;
		}
		return -1;
	}

	/**
	 * Find last focusable UiControl within the given vertical range.
	 * 
	 * @return Index (in items array) of UiControl that can be focused. -1 when
	 *         nothing found.
	 */
	private int findLastVisible( int top, int height ) {
		if( items.size() > 0 ) {
			boolean found = false;
			int idx;
			synchronized( items ) {
				idx = items.size() - 1;
				while( idx >= 0 && !found ) {
					UiControl it = (UiControl)items.elementAt( idx );
					if( (it.top + it.getHeight()) > top && it.top < (top + height) && it.isFocusable() ) { // Если
						// контрол
						// готов
						// и
						// виден
						found = true;
					} else {
						idx--;
					}
				}
			}
			if( found )
				return idx;
		}
		return -1;
	}

	/**
	 * Returns true when nothing is focused or the item throws. If the item accepts FIRE it is
	 * activated and false is returned.
	 */
	public final boolean handleKey( int keyCode, int gameAction ) {
		if( focusIndex >= 0 ) {
			UiControl it = null;
			try {
				it = (UiControl)items.elementAt( focusIndex );
				boolean rv = it.handleKey( keyCode, gameAction );
				if( !rv || gameAction != Canvas.FIRE )
					return rv;
				else {
					it.activate();
					// Указываем, что не погасили событие, а заюзали
				}
				return false;
			} catch( Exception e ) {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Call do determinate elements position and collect some useful info about them
	 * (summary height, mostly).
	 */
	public final void relayout() {
		// Идем с начала страницы, передвигаем курсор отрисовки
		int left = 2;
		int top = 0;
		int height = 0;
		int maxBottom = 0;

		boolean lastJoined = false;
		boolean joined = false;
		synchronized( items ) {
			Enumeration e = items.elements();
			while( e.hasMoreElements() ) {
				UiControl it = (UiControl)e.nextElement();
				joined = (it instanceof ListItem) || (it instanceof IconTextItem) || (it instanceof RectCell);
				// A new row starts for any item that is not inline, or when fewer than 10 px of width
				// remain.
				if( !it.inline || (left + 10) > itemWidth ) {
					left = 2;
					// Rows are 6 px apart, except that a RectCell gets no gap, and neither does a
					// ListItem or IconTextItem that directly follows one of those three types.
					top += height + ((joined && (lastJoined || (it instanceof RectCell)) ? 0 : 6)); // Здесь
					// бы
					// в
					// layout
					// параметры
					// padding
					// подставлять
					if( top < maxBottom ) {
						// A row never starts above the lowest bottom seen so far, so it cannot
						// overlap a taller item.
						top = maxBottom;
					}
					height = 0;
				}
				if( !(it instanceof RectCell) )
					it.left = left;
				it.top = top;
				it.refreshFont();
				it.layout( left, top, height, this.itemWidth );
				int lastHeight = it.getLastLineHeight();
				int lastTop = it.getLastLineTop();
				// Row height is the tallest box in the row and is reset when an item moves itself
				// to another top.
				if( top != lastTop || height < lastHeight ) {
					height = lastHeight;
				}
				left = it.getLastLineRight();
				top = lastTop;
				if( (top + lastHeight) > maxBottom ) {
					maxBottom = top + lastHeight;
				}
				if( lastTop > maxBottom ) {
					maxBottom = lastTop;
				}
				lastJoined = joined;
			}
			// E.g. two plain items, not inline, 20 and 30 high sit at 6 and 32, giving
			// contentHeight 62.
			top = top + height + (joined ? 6 : 0);
		}
		this.contentHeight = top;
		laidOut = true;
	}

	/**
	 * Animates scrolling.
	 * 
	 * @return True if page should be redrawed.
	 */
	public final boolean animate( long elapsed ) {
		long step;
		if( this.scrollDelta > 0 ) {
			// Speed is scrollSpeed px per second, e.g. a 50 ms step at 200 moves 10 px, never more
			// than the remaining delta.
			step = (elapsed * AppSettings.scrollSpeed) / 1000;
			if( this.scrollDelta < step ) {
				step = this.scrollDelta;
			}
			this.scrollDelta -= step;
			this.scrollY += step;
			if( (this.scrollY + screen.updateHeight()) > this.contentHeight ) {
				this.scrollY = this.contentHeight - screen.updateHeight();
			}
			return true;
		} else if( this.scrollDelta < 0 ) {
			step = (elapsed * AppSettings.scrollSpeed) / 1000;
			if( -this.scrollDelta < step ) {
				step = -this.scrollDelta;
			}
			this.scrollDelta += step;
			this.scrollY -= step;
			if( this.scrollY < 0 )
				this.scrollY = 0;
			return true;
		}
		return false;
	}

	/**
	 * Sends packet 68 with the item id. The local replacement that follows is
	 * never reached.
	 */
	public final void replaceItem( byte index, short itemId, byte flags, UiControl control ) {
		try {
			Packet pc;
			// Убираем бяку
			if( itemId != 0 || itemId == 0 ) {
				pc = new Packet( (short)68 );
				pc.writeShort( itemId );
				NetworkSender.enqueue( pc );
				return;
			}
			// Заменяем на другой
			if( control == null || index < 0 || index >= items.size() ) {
				return;
			}
			synchronized( items ) {
				if( ((flags & 1) != 0) ) {
					items.setElementAt( control, index );
					// Нужно пересчитать положение всех итемов
					relayout();
				} else {
					UiControl previous = (UiControl)items.elementAt( index );
					control.layout( previous.left, previous.top, previous.getHeight(), itemWidth );
					items.setElementAt( control, index );
				}
			}
		} catch( Exception e ) {
		}
	}

	/**
	 * Returns the first item in list order that contains the point.
	 */
	public final PositionListener itemAt( int x, int y ) {
		for( int i = 0; i < items.size(); i++ ) {
			UiControl it = (UiControl)items.elementAt( i );
			if( it.contains( x, y ) ) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Returns the background colour.
	 */
	public final int getBackground() {
		return this.background;
	}

}
