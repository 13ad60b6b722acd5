package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import ru.calravo.mobile.AppMain;

/**
 * Page of UiControls laid out in rows; the items vector is the lock for changes to the list.
 */
public final class Page implements ItemContainer {
	public boolean active = true;
	public boolean dirty = false;
	public boolean locked = false;
	public boolean focused = false;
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
	public long lastTick = Long.MAX_VALUE;
	/**
	 * Index of the focused item, -1 when nothing is focused.
	 */
	public int focusIndex = -1;
	private int itemWidth;
	public String title = null;
	/**
	 * Right side padding.
	 */
	public int padding = Colors.getColor( 50 );
	public final Vector items = new Vector();
	/**
	 * Whether page elements have been laid out.
	 */
	public boolean laidOut = false;
	/**
	 * Page data.
	 */
	public byte[] data = null;
	private int minHeight = 0;
	private BaseScreen2 metrics = null;

	public int offset = 0;
	/**
	 * Delay in ms before data is sent, counted from when the page is shown.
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
	 * @param tl - Page title.
	 * @param type - Page type.
	 * @param flags - Bitmask with page creation flags.
	 */
	public Page( String tl, byte type, byte flags ) {
		// Width available to items, e.g. canvas 240 and scroll bar 8 give 240 - 2 - 7 = 231. It is
		// computed once, so pages must be built after canvasWidth is known.
		itemWidth = AppMain.canvasWidth - 2 - (AppMain.scrollTrack.getWidth() - 1);
		this.title = tl;
		this.type = type;
		this.flags = flags;
		this.metrics = AppMain.currentScreen;
	}

	/**
	 * Add UiControl on page.
	 * 
	 * @param i - UiControl to add.
	 */
	public final void addItem( UiControl i ) {
		synchronized( items ) {
			i.container = this;
			items.addElement( i );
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
		int h2 = this.scrollY;
		// If the changed item now starts above the view, the view scrolls up to its top.
		if( h2 > item.top ) {
			this.scrollY = item.top;
		}
	}

	public final boolean contains( int x, int y ) {
		if( metrics == null ) {
			metrics = AppMain.currentScreen;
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
	public final void scrollToFocus() {
		int H = metrics.updateHeight(); // Getting form height
		boolean hasFocusOnScreen = isFocusInView();
		int idx = hasFocusOnScreen ? findPrevVisible() : findLastVisible( scrollY, H );

		synchronized( items ) {
			if( idx != -1 && (((UiControl)items.elementAt( idx )).top + ((UiControl)items.elementAt( idx )).getHeight() >= scrollY) ) {
				focusIndex = idx;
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
	 * Update current selector's position.
	 */
	public final void updateFocus() {
		// Вычисляем прямоугольник экрана
		int H = metrics.updateHeight(); // Getting form height
		boolean h = isFocusInView();
		// Вычисляем новый индекс
		int idx = h ? findNextVisible() : findFirstVisible( scrollY, H );
		// Ищем итем с данным индексом
		synchronized( items ) {
			if( idx != -1 && ((UiControl)items.elementAt( idx )).top < (scrollY + H) ) { // Есть элемент, видимый на экране
				UiControl it = (UiControl)items.elementAt( idx );
				focusIndex = idx;
				if( (it.top + it.getHeight()) > (scrollY + H) ) {
					// Нельзя перепрыгивать выше
					H = metrics.updateHeight();
					if( (it.top + it.getHeight()) > (scrollY + H) ) {
						scrollDelta = it.getHeight();
					}
				}
			} else {
				// Прокручиваем список на 40 пикселей вниз
				if( H < contentHeight ) {
					scrollDelta = 40;
				}
				// Устанавливаем позицию скрола в конец страницы
				if( (scrollY + H) > contentHeight && H < contentHeight ) {
					scrollY = (contentHeight - H);
				}
				// Проверяем, что текущий индекс видим
				// Первый видимый
				H = metrics.updateHeight();
				idx = findNextVisible();
				synchronized( items ) {
					// Accepted only when nothing was focused or the next item is fully inside the
					// view.
					if( idx != -1 && (focusIndex == -1 || (((UiControl)items.elementAt( idx )).top + ((UiControl)items.elementAt( idx )).getHeight()) <= (scrollY + H)) ) { // Если контрол готов и виден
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
		boolean h = false;
		synchronized( items ) {
			// A partly visible item counts as in view.
			if( focusIndex > -1 && (((UiControl)items.elementAt( focusIndex )).top + ((UiControl)items.elementAt( focusIndex )).getHeight()) > scrollY && ((((UiControl)items.elementAt( focusIndex )).top) < (scrollY + metrics.updateHeight())) ) { // Если
				// контрол
				// готов
				// и
				// виден
				h = true;
			}
		}
		return h;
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
			boolean h = false;
			// With focusIndex -1 the search starts at the first item.
			int idx = focusIndex + 1;
			synchronized( items ) {
				while( idx < items.size() && h == false ) {
					UiControl it = null;
					it = (UiControl)items.elementAt( idx );
					if( it != null && it.isFocusable() ) {
						h = true;
					} else {
						idx++;
					}
				}
			}
			if( h )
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
			boolean h = false;
			int idx = 0;
			synchronized( items ) {
				while( idx < items.size() && h == false ) {
					UiControl it = (UiControl)items.elementAt( idx );
					// Overlap test: an item counts as soon as any part of it lies inside [top, top
					// + height).
					if( (it.top + it.getHeight()) > top && it.top < (top + height) && it.isFocusable() ) { // Если
						// контрол
						// готов
						// и виден
						h = true;
					} else {
						idx++;
					}
				}
			}
			if( h ) {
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
			boolean h = false;
			int idx = focusIndex - 1;
			synchronized( items ) {
				while( idx >= 0 && h == false ) {
					UiControl it = null;
					it = (UiControl)items.elementAt( idx );
					if( it != null && it.isFocusable() ) {
						h = true;
					} else {
						idx--;
					}
				}

			}
			if( h )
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
			boolean h = false;
			int idx;
			synchronized( items ) {
				idx = items.size() - 1;
				while( idx >= 0 && h == false ) {
					UiControl it = (UiControl)items.elementAt( idx );
					if( (it.top + it.getHeight()) > top && it.top < (top + height) && it.isFocusable() ) { // Если
						// контрол
						// готов
						// и
						// виден
						h = true;
					} else {
						idx--;
					}
				}
			}
			if( h )
				return idx;
		}
		return -1;
	}

	/**
	 * Returns true when nothing is focused or the item throws. If the item accepts a type 8 key it
	 * is activated and false is returned.
	 */
	public final boolean handleKey( int code, int type ) {
		if( focusIndex >= 0 ) {
			UiControl it = null;
			try {
				it = (UiControl)items.elementAt( focusIndex );
				boolean rv = it.handleKey( code, type );
				if( !rv || type != 8 )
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
		// layouting time
		@SuppressWarnings ( "unused" ) long layoutStartTime = System.currentTimeMillis();
		// Идем с начала страницы, передвигаем курсор отрисовки
		int left = 2;
		int top = 0;
		int height = 0;
		int maxBottom = 0;

		boolean lastH = false;
		boolean controlH = false;
		synchronized( items ) {
			Enumeration e = items.elements();
			while( e.hasMoreElements() ) {
				UiControl it = (UiControl)e.nextElement();
				controlH = (it instanceof ListItem) || (it instanceof IconTextItem) || (it instanceof RectCell);
				// A new row starts for any item that is not inline, or when fewer than 10 px of width
				// remain.
				if( !it.inline || (left + 10) > itemWidth ) {
					left = 2;
					// Rows are 6 px apart, except that a RectCell gets no gap, and neither does a
					// ListItem or IconTextItem that directly follows one of those three types.
					top += height + ((controlH && (lastH || (it instanceof RectCell)) ? 0 : 6)); // Здесь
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
				int ph = it.getLastLineHeight();
				int pt = it.getLastLineTop();
				// Row height is the tallest box in the row and is reset when an item moves itself
				// to another top.
				if( top != pt || height < ph ) {
					height = ph;
				}
				left = it.getLastLineRight();
				top = pt;
				if( (top + ph) > maxBottom ) {
					maxBottom = top + ph;
				}
				if( pt > maxBottom ) {
					maxBottom = pt;
				}
				lastH = controlH;
			}
			// E.g. two plain items, not inline, 20 and 30 high sit at 6 and 32, giving
			// contentHeight 62.
			top = top + height + (controlH ? 6 : 0);
		}
		this.contentHeight = top;
		laidOut = true;
	}

	/**
	 * Animates scrolling.
	 * 
	 * @return True if page should be redrawed.
	 */
	public final boolean animate( long mm ) {
		long ds;
		if( this.scrollDelta > 0 ) {
			// Speed is scrollSpeed px per second, e.g. a 50 ms step at 200 moves 10 px, never more
			// than the remaining delta.
			ds = (mm * AppSettings.scrollSpeed) / 1000;
			if( this.scrollDelta < ds ) {
				ds = this.scrollDelta;
			}
			this.scrollDelta -= ds;
			this.scrollY += ds;
			if( (this.scrollY + metrics.updateHeight()) > this.contentHeight ) {
				this.scrollY = this.contentHeight - metrics.updateHeight();
			}
			return true;
		} else if( this.scrollDelta < 0 ) {
			ds = (mm * AppSettings.scrollSpeed) / 1000;
			if( -this.scrollDelta < ds ) {
				ds = -this.scrollDelta;
			}
			this.scrollDelta += ds;
			this.scrollY -= ds;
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
	public final void replaceItem( byte i, short item, byte type, UiControl UiControl ) {
		try {
			Packet pc;
			// Убираем бяку
			if( item != 0 || item == 0 ) {
				pc = new Packet( (short)68 );
				pc.writeShort( item );
				NetworkSender.enqueue( pc );
				return;
			}
			// Заменяем на другой
			if( UiControl == null || i < 0 || i >= items.size() ) {
				return;
			}
			synchronized( items ) {
				if( ((type & 1) != 0) ) {
					items.setElementAt( UiControl, i );
					// Нужно пересчитать положение всех итемов
					relayout();
				} else {
					UiControl prevObj = (UiControl)items.elementAt( i );
					UiControl.layout( prevObj.left, prevObj.top, prevObj.getHeight(), itemWidth );
					items.setElementAt( UiControl, i );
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
	 * Returns the background colour (padding).
	 */
	public final int getColor() {
		return this.padding;
	}

}
