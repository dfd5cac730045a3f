/*
 * Shows a wheel-of-fortune game that the user spins once by dragging and releasing. setData stores
 * the game and redraws only when the game id changes. drawWheel fills the wheel and enables touch
 * only for a game without an error. While a finger is down the wheel follows its angle around the
 * centre. On release touch is switched off, and the wheel animates over ANIMATION_TIME to a
 * rotation decided by the wheel's win position, then notifies the WoFGameListener. Users who are
 * not logged in also see a register button that opens the account entry of the navigation drawer.
 */
package com.talrovel.JumboApp.fragments.wheel;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.wheeloffortune.GameData;
import com.talrovel.JumboApp.utils.ViewUtils;
import com.talrovel.JumboApp.widget.WheelFortune;

public class GameContainerFragment extends BaseFragment {

    public static final String TAG = GameContainerFragment.class.getSimpleName();

    /**
     * Spin animation length in milliseconds.
     */
    private static int ANIMATION_TIME = 3000;

    private View       mLabel;
    private WheelFortune mWheel;
    private View       mArrow;
    private View mWoFContainer;
    private View mRegisterButton;
    private View mRegisterDescription;

    private GameData   mData;
    private int        mGameId;
    private WoFGameListener       mListener;
    /**
     * Two fields' worth of degrees subtracted from the final rotation; set in drawWheel.
     */
    private float mRotationOffset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wheel_game, container, false);
        mLabel = view.findViewById(R.id.txt_game_label);
        mWheel = (WheelFortune) view.findViewById(R.id.wheel);
        mArrow = view.findViewById(R.id.arrow);
        mWoFContainer = view.findViewById(R.id.wof_container);
        mRegisterButton = view.findViewById(R.id.btn_register);
        mRegisterButton.setOnClickListener(mRegisterListener);
        mRegisterDescription = view.findViewById(R.id.register_description);

        // The register prompt is shown only to users who are not logged in.
        setVisibleAnonymousScreenContent(!ApplicationData.getInstance().isUserLoggedIn());

        // Data set before the view existed was not drawn, because drawWheel skipped the missing
        // wheel, so it is drawn now.
        if (mData != null) {
            drawWheel();
        }
        return view;
    }

    public void setVisibleAnonymousScreenContent(boolean isVisible) {
        ViewUtils.setVisibilityWithGone(mRegisterButton, isVisible);
        ViewUtils.setVisibilityWithGone(mRegisterDescription, isVisible);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLabel = null;
        mWheel = null;
        mArrow = null;
        mWoFContainer = null;
        // The register button keeps its reference, but its click listener is removed.
        mRegisterButton.setOnClickListener(null);
        mRegisterDescription = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    // WHEEL

    public void setData(GameData data) {
        // A null game counts as id 0, the default of mGameId, so setting null data on a new
        // fragment draws nothing.
        int id = 0;
        if (data != null && data.game != null) id = data.game.gameId;

        // Data with the same game id as the current game is ignored, even if other fields differ.
        if (mGameId != id) {
            mData = data;
            mGameId = id;
            drawWheel();
        }
    }

    public void setListener(WoFGameListener listener) {
        mListener = listener;
    }

    private void drawWheel() {
        if (mWheel != null) {
            mWheel.setData(mData);
            float fieldCount = mWheel.getTotalNumberOfFields();
            // Example: 8 fields give (360 / 8) * 2 = 90 degrees; with no fields the offset is 0.
            mRotationOffset = fieldCount > 0 ? (360f / fieldCount) * 2 : 0;

            // Clears any listener from an earlier game, so data with an error, or with no game,
            // cannot be spun.
            mWoFContainer.setOnTouchListener(null);

            // Only a valid game can be spun
            if (mData != null && mData.game != null && mData.error_key == null) {
                mWoFContainer.setOnTouchListener(onTouchListener);
                mWoFContainer.setFocusableInTouchMode(true);
                mWoFContainer.requestFocus();
            }

            // The label and arrow are shown only when there is a game, whether or not it has an
            // error.
            ViewUtils.setVisibilityWithGone(mLabel, mData != null && mData.game != null);
            ViewUtils.setVisibilityWithGone(mArrow, mData != null && mData.game != null);
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            int action = motionEvent.getAction();
            switch (action) {
                // Keeps the parent from taking over the gesture, such as a scrolling container,
                // while the wheel is dragged.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_HOVER_ENTER:
                    mWoFContainer.requestFocus();
                    mWoFContainer.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_MOVE:


                    mWoFContainer.requestFocus();
                    mWoFContainer.getParent().requestDisallowInterceptTouchEvent(true);



                    // atan2(dx, -dy) gives degrees clockwise from straight up. A finger above the
                    // centre gives 0, one to the right 90, one below 180 and one to the left -90.
                    float angle = (float) Math.toDegrees(
                            Math.atan2(motionEvent.getX() - (mWoFContainer.getWidth() / 2), mWheel.getHeight() / 2 - motionEvent.getY()));

                    mWoFContainer.setPivotX(mWheel.getWidth()/2);
                    mWoFContainer.setPivotY(mWheel.getHeight()/2);

                    mWheel.setPivotY(mWheel.getWidth() / 2);
                    mWheel.setPivotX(mWheel.getWidth() / 2);
                    // The wheel turns to the finger's absolute angle, so it jumps to wherever the
                    // finger is rather than turning by the amount moved.
                    mWheel.setRotation(angle);
                    break;

                case MotionEvent.ACTION_HOVER_MOVE:
                    break;

                case MotionEvent.ACTION_UP:

                    // Removing the listener allows only one spin per drawWheel, and the parent may
                    // intercept touches again.
                    mWoFContainer.setOnTouchListener(null);
                    mWoFContainer.getParent().requestDisallowInterceptTouchEvent(false);

                    mWheel.setPivotX(mWheel.getWidth()/2);
                    mWheel.setPivotY(mWheel.getWidth()/2);

                    float prizePosition =  mWheel.getWinPosition();
                    float nbPrizes = mWheel.getTotalNumberOfFields();

                    // Example: 8 fields and win position 3 give deg = 45 * 3 = 135. With an offset
                    // of 90 the target is 360 - 135 + 1440 - 90 = 1575 degrees, four extra turns
                    // before stopping.
                    float deg = 360f / nbPrizes * prizePosition;
                    long destRotation = (360 - Math.round(deg)) + (4 * 360 ) - (long)mRotationOffset;

                    // Rotation is absolute, so the end angle is set by the win position and does
                    // not depend on where the drag left the wheel.
                    mWheel.animate().setDuration(ANIMATION_TIME)
                            .rotation(destRotation)
                            .setListener(mAnimationListener)
                            .setStartDelay(0).setInterpolator(new DecelerateInterpolator());
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    };

    private Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Reports the finished spin to whoever registered through setListener.
            if (mListener != null) mListener.onGameCompleted();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };


    private View.OnClickListener mRegisterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The activity must be MainActivity; the drawer item whose type is ACCOUNT is found
            // and selected.
            int position = mainActivity.getNavigationDrawerFragment().getNavigationMenuAdapter().findPositionByType(NavigationMenuItem.NavigationMenuItemType.ACCOUNT);
            mainActivity.getNavigationDrawerFragment().selectItemAtPosition(position);
        }
    };

    public interface WoFGameListener{
        public void onGameCompleted();
    }

}
