/*
 * Checks bonus card and wheel rules in isolation, mostly by reaching private methods and fields
 * through reflection: how points fill the percentage grid and texts, which wheel field wins and
 * how far the wheel turns, the game timing rules, a confirm dialog surviving recreation, and how
 * successive wheel responses merge into one GameData. The reflection helpers look only at members
 * declared on the target's runtime class, so inherited members are not found.
 */
package com.talrovel.JumboApp;

import static com.talrovel.JumboApp.BonusJobsTest.text;
import static com.talrovel.JumboApp.BonusJobsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.fragments.ConfirmVoucherGenerationDialogFragment;
import com.talrovel.JumboApp.fragments.bonus.BonusFragment;
import com.talrovel.JumboApp.fragments.wheel.GameContainerFragment;
import com.talrovel.JumboApp.fragments.wheel.WheelOfFortuneFragment;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.bonus.PunchCard;
import com.talrovel.JumboApp.models.wheeloffortune.Game;
import com.talrovel.JumboApp.models.wheeloffortune.GameData;
import com.talrovel.JumboApp.models.wheeloffortune.GameElement;
import com.talrovel.JumboApp.models.wheeloffortune.GameValuesVO;
import com.talrovel.JumboApp.widget.WheelFortune;
import com.yc.utils.common.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BonusRulesTest extends AppTestSupport {

    private static Object call(Object target, String name, Object... args) throws Exception {
        // The first declared method with a matching name wins, and getDeclaredMethods has no set
        // order, so overloads of the same name are ambiguous. Boxed arguments are unboxed by
        // invoke, and exceptions thrown inside arrive wrapped in an InvocationTargetException.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // A field declared in a superclass throws NoSuchFieldException here.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The filled (white text) cells, checking that they are the first ones. */
    private static int filledCells(MainActivity activity) {
        // Counts leading white cells and then requires every remaining cell to be jumbo_gray, so a
        // white cell after a gray one fails. For example, 3 white cells out of 10 returns 3 after
        // checking 7 gray ones.
        GridLayout grid = activity.findViewById(R.id.percentReceivedDisplayGrid);
        int filled = 0;
        while (filled < grid.getChildCount() && ((TextView) grid.getChildAt(filled)).getCurrentTextColor() == Color.WHITE) filled++;
        for (int i = filled; i < grid.getChildCount(); i++) {
            assertEquals(activity.getColor(R.color.jumbo_gray), ((TextView) grid.getChildAt(i)).getCurrentTextColor());
        }
        return filled;
    }

    @Test
    public void setPercentReceivedFillsCellsAndTexts() throws Exception {
        MainActivity activity = startMain();
        // The logged-out start leaves a BonusFragment in the container. The card is put into its
        // private mPunchCard so the method reads these values.
        BonusFragment bonus = (BonusFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        PunchCard card = new PunchCard();
        field(bonus, "mPunchCard").set(bonus, card);
        float[] points = {0f, 0.5f, 3.6f, 10f};
        String[] percent = {"0%", "1%", "4%", "10%"};
        // Cells and the button label follow the int argument, which the cast truncates, while the
        // percentage text rounds the float. Tracing 3.6: (int) gives 3, so 3 cells and "Gutschein
        // über 3% erstellen", but the text shows "4%". Tracing 0.5: 0 cells and a hidden button,
        // yet "1%" and the win block are shown because the points are above zero.
        int[] cells = {0, 0, 3, 10};
        for (int i = 0; i < points.length; i++) {
            card.current_points = points[i];
            card.remainder_to_next_point = 12.5f;
            // Odd cases have the point already received and expect the no-reminder text. Even
            // cases expect the remaining 12.5 written as CHF 12.50.
            card.point_received = i % 2 == 1;
            call(bonus, "setPercentReceived", (int) points[i]);
            assertEquals(cells[i], filledCells(activity));
            assertEquals(percent[i], text(activity, R.id.idPercentageWinValue));
            assertEquals(points[i] == 0, visible(activity, R.id.idPercentageZero));
            assertEquals(points[i] > 0, visible(activity, R.id.idPercentageWin));
            assertEquals(points[i] >= 1, visible(activity, R.id.generateVoucher));
            assertEquals("Gutschein über " + cells[i] + "% erstellen", text(activity, R.id.generateVoucher));
            assertEquals(card.point_received ? activity.getString(R.string.voucher_no_reminder)
                    : "Noch CHF 12.50 bis zu Ihrem nächsten Bonuspunkt.", text(activity, R.id.idReminder));
            assertEquals("Meine Bonuskarte", text(activity, R.id.idBonusTitle));
        }
    }

    private static GameData game(int id, String... values) {
        GameData data = new GameData();
        data.game = new Game();
        data.game.gameId = id;
        data.game.gameValuesVOs = new GameValuesVO[values.length];
        for (int i = 0; i < values.length; i++) {
            GameElement element = new GameElement();
            // A trailing * marks a winning field and is removed from the value, so "10*" becomes
            // value "10" with win true.
            element.gameElementValue = values[i].replace("*", "");
            element.win = values[i].endsWith("*");
            data.game.gameValuesVOs[i] = new GameValuesVO();
            data.game.gameValuesVOs[i].element = element;
        }
        return data;
    }

    @Test
    public void winPositionAndTheSpinTarget() {
        MainActivity activity = startMain();
        WheelFortune wheel = new WheelFortune(activity);
        wheel.setData(game(1, "0", "5", "10*", "0", "20*"));
        assertEquals(5, wheel.getTotalNumberOfFields());
        // Both "10*" and "20*" win, and the expected position is 2, the first winning field. With
        // no winner the position is 0.
        assertEquals(2, wheel.getWinPosition());
        wheel.setData(game(2, "0", "5"));
        assertEquals(0, wheel.getWinPosition());

        // Four fields, the last wins: 360 - 270 + 4 turns - two fields' offset of 180.
        GameContainerFragment container = new GameContainerFragment();
        // commitNow attaches the fragment synchronously, before setData needs its views.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, container).commitNow();
        container.setData(game(3, "0", "5", "10", "20*"));
        settle(activity.getWindow().getDecorView());
        WheelJobsTest.spin(activity);
        // With four fields each field spans 90 degrees, so the winning index 3 sits at 270.
        assertEquals(1350f, ((WheelFortune) activity.findViewById(R.id.wheel)).getRotation(), 0.01);
    }

    @Test
    public void canPlayAndCanPlayIfLost() {
        // Dates are written in the pattern and local time zone the Game strings are read in.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis(), hour = 3600 * 1000L;
        Game game = new Game();
        game.created_at = format.format(new Date(now - hour));
        game.expires_at = format.format(new Date(now + hour));
        game.next_game_at = format.format(new Date(now + 2 * hour));
        game.playedAt = now;
        // Just played with the next game ahead is expected to be playable. Played two hours ago
        // with the next game still ahead is not. A past or unreadable next_game_at makes it
        // playable again.
        assertTrue(game.canPlay());
        game.playedAt = now - 2 * hour;
        assertFalse(game.canPlay());
        game.next_game_at = format.format(new Date(now - 1000));
        assertTrue(game.canPlay());
        game.next_game_at = "soon";
        assertTrue("an unreadable date counts as long past", game.canPlay());

        Calendar calendar = Calendar.getInstance();
        game.playedAt = calendar.getTimeInMillis();
        // The same day is not playable after a loss, while yesterday is. The month step back plus
        // a day forward lands on today's day of month one month earlier, which must still count as
        // another day.
        assertFalse(game.canPlayIfLost());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        game.playedAt = calendar.getTimeInMillis();
        assertTrue(game.canPlayIfLost());
        calendar.add(Calendar.MONTH, -1);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        game.playedAt = calendar.getTimeInMillis();
        assertTrue("a month ago is another day", game.canPlayIfLost());
    }

    @Test
    public void confirmDialogKeepsItsMessageWhenMadeAgain() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        ConfirmVoucherGenerationDialogFragment dialog = new ConfirmVoucherGenerationDialogFragment();
        dialog.setMessage("Gutschein über 7% erstellen?");
        dialog.show(controller.get().getSupportFragmentManager(), "dialog");
        // Idling runs the show transaction before recreate, so the fragment is there to be saved
        // and restored.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        // After recreation, the fragment manager gives back a restored dialog under the same tag,
        // and its message must be the one set before.
        DialogFragment again = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Gutschein über 7% erstellen?", ((TextView) again.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void setWheelDataMergesResponsesAndNotPlayable() throws Exception {
        startMain();
        WheelOfFortuneFragment fragment = new WheelOfFortuneFragment();
        // The stored played-at time is expected to be copied into the game when data is set.
        SharedPrefsUtil.setLong(ApplicationData.getApplicationContext(), WheelOfFortuneFragment.KEY_PLAYED_AT, 42L);

        call(fragment, "setWheelData", "{\"game\":{\"id\":1}}", true);
        GameData data = (GameData) field(fragment, "mGameData").get(fragment);
        Game first = data.game;
        assertEquals(42L, first.playedAt);
        assertFalse((Boolean) call(fragment, "notPlayable"));
        // The raw response is expected to be cached in the preferences under KEY_WHEEL_RESULT.
        assertTrue(SharedPrefsUtil.getString(ApplicationData.getApplicationContext(), WheelOfFortuneFragment.KEY_WHEEL_RESULT, "").contains("\"id\":1"));

        // The same game keeps its state; its coupons, even none, end the game.
        first.isConfirmed = true;
        call(fragment, "setWheelData", "{\"game\":{\"id\":1},\"coupons\":[]}", true);
        // A response for the same game id must keep the same Game instance, so local state such as
        // isConfirmed survives.
        assertSame(first, data.game);
        assertTrue(data.game.isConfirmed);
        assertTrue((Boolean) call(fragment, "notPlayable"));

        // A new game drops the old coupons.
        call(fragment, "setWheelData", "{\"game\":{\"id\":2}}", false);
        assertEquals(2, data.game.gameId);
        assertNull(data.coupons);
        assertFalse((Boolean) call(fragment, "notPlayable"));

        // An error key is stored on the existing data and makes the game unplayable.
        call(fragment, "setWheelData", "{\"error_key\":\"game_already_played\"}", false);
        assertEquals("game_already_played", data.error_key);
        assertTrue((Boolean) call(fragment, "notPlayable"));

        // A confirmation for another game drops the data and empties the cache.
        call(fragment, "setWheelData", "{\"game_id\":3}", true);
        // Game id 3 differs from the current id 2, so the data is dropped and the game counts as
        // playable.
        assertNull(field(fragment, "mGameData").get(fragment));
        assertFalse((Boolean) call(fragment, "notPlayable"));
        // With "x" as the default, the check passes only when an empty string is read back.
        assertEquals("", SharedPrefsUtil.getString(ApplicationData.getApplicationContext(), WheelOfFortuneFragment.KEY_WHEEL_RESULT, "x"));
    }
}
