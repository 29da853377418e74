package com.calrelia.calrelia;

import android.widget.ListView;

import org.junit.Test;

/**
 * README's start: launches MainActivity in Robolectric, presses the main-menu button and prints
 * the rows of the menu it opens. Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase
{
    @Test
    public void launch()
    {
        start();
        menu();
        ListView rows = dialog().getListView();
        System.out.println("CalreLia main menu:");
        for (int i = 0; i < rows.getCount(); i++)
            System.out.println("  " + i + ": " + rows.getItemAtPosition(i));
    }
}
