package ru.calravo.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.NavigationScreen;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsAPageOnTheMainScreen() {
        // The canvas must have a width once start returns.
        assertTrue(AppMain.canvasWidth > 0);
        assertTrue(Phone.screen() instanceof NavigationScreen);
        assertTrue(AppMain.mainScreen.currentPage() != null);
    }
}
