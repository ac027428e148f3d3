package au.com.solretro.dlreader.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import au.com.solretro.dlreader.AppTest;
import au.com.solretro.dlreader.MainActivity;
import au.com.solretro.dlreader.R;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void launcherShowsTheLoginEntryScreen() {
        LogInActivityV2 login = launch();
        assertTrue(((LinearLayout) login.findViewById(R.id.album_arts)).getChildCount() > 0);
        assertEquals(View.VISIBLE, login.findViewById(R.id.authButton).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginUsingNowAccount).getVisibility());
    }

    @Test
    public void accountLoginSavesTheUserAndOpensMyBooks() {
        MainActivity main = logIn("0400000001", "reader1");
        assertEquals("Alice", main.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
                .getString("user_name", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }
}
