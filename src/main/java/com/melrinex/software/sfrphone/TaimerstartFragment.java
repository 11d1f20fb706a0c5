/*
 * Shows a countdown for one timing point and leaves the screen when it ends. newInstance packs a
 * time text, a type code, a long value and a point label into arguments, and onCreate reads them
 * back. onViewCreated fills the label and time views and listens for the "startTiming" fragment
 * result. The first such result calls startAccurateCountdown, which posts a runnable on
 * MainActivity's shared main handler; it shows 3, 2, 1 and 0, plays a tone at 0, then hides the
 * block and calls the activity's back handling. onDestroyView removes that runnable and nulls the
 * view fields, which onCountdownFinished checks before going back.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.Timer;

public class TaimerstartFragment extends Fragment {
    private static final String TAG = "TaimerstartFragment";

    private static final String ARG_PARAM1 = "paramTime";
    private static final String ARG_PARAM2 = "paramName";
    private static final String ARG_PARAM3 = "paramTimeStart";
    private static final String ARG_PARAM4 = "kp";


    /**
     * Time text shown in the time view; it is also parsed to schedule the countdown.
     */
    private String mParam1;
    /**
     * Type code: 1, 2 and 3 pick fixed labels, and any other value shows the checkpoint label held
     * in mParam4.
     */
    private int mParam2;
    private long mParam3;
    private String mParam4;

    private TextView times, schet, name;
    private TextView schet0;
    private TextView schet1;
    private TextView schet2;
    private TextView schet3;
    private ConstraintLayout bloktaimer;
    private LinearLayout greenFon;
    /**
     * Set only when the host is MainActivity; the countdown calls playTone and onBackPressed on
     * it.
     */
    private MainActivity mActivity;
    private String timeBundle;
    private Handler handler;
    private Runnable updateRunnable;

    final int STATUS_NONE = 4;

    final int STATUS_START = 0;

    final int STATUS_CONNECTING = 1;

    final int STATUS_CONNECTED = 2;
    final int STATUS_CONNECT = 3;
    final int STATUS_ZERO = 5;

    private Timer timerStart;
    private Thread thread;
    private int timeLefty = 0;

    /**
     * timesB is the received time after parsing, and korrect is the gap between the device clock
     * and that time; both feed the start delay.
     */
    private long timesB = 0, korrect = 0;
    /**
     * Becomes true on the first startTiming result and is never reset, so later results only
     * refresh timeBundle.
     */
    private boolean start = false;

    public TaimerstartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TaimerstartFragment.
     */
    public static TaimerstartFragment newInstance(String param1, int param2, long param3, String param4) {
        TaimerstartFragment fragment = new TaimerstartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putLong(ARG_PARAM3, param3);
        args.putString(ARG_PARAM4, param4);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
            mParam3 = getArguments().getLong(ARG_PARAM3);
            mParam4 = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_taimerstart, container, false);
        name = view.findViewById(R.id.tvName_taimer);
        times = view.findViewById(R.id.tvTime_taimer);
        schet = view.findViewById(R.id.tvNum_taimer);
        bloktaimer = view.findViewById(R.id.rLayout);
        greenFon = view.findViewById(R.id.rLayout_fon);
        // This is MainActivity's static main handler, so anything posted here outlives this view
        // unless it is removed; see onDestroyView and onCountdownFinished.
        handler = MainActivity.mainHandler;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        greenFon.setVisibility(View.GONE);

        times.setText(mParam1);

        // Example: 2 labels the screen "Старт" (start), 1 is clearing and 3 is finish, while 7
        // with mParam4 "5" shows "КП 5".
        switch (mParam2) {
            case 1:
                name.setText("Очистка");
                break;
            case 2:
                name.setText("Старт");
                break;
            case 3:
                name.setText("Финиш");
                break;
            default:
                name.setText("КП " + mParam4);
        }

        // Bound to the view lifecycle, so the listener is dropped when the view is destroyed; the
        // payload string sits under "data".
        getParentFragmentManager().setFragmentResultListener("startTiming", getViewLifecycleOwner(), new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String s, @NonNull Bundle bundle) {
                timeBundle = bundle.getString("data");

                if (!start) {
                    Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Получили сообщение - detected." + timeBundle);
                    startAccurateCountdown(timeBundle);
                }
            }
        });

    }

    private void startAccurateCountdown(String tStr) {
        start = true; // это нужно чтоб не запускать несколько раз!!!!!!!!!!
        // Parsed with the same routine as mParam1, so the two values share one scale.
        timesB = Jon.strokaTimeToLongRezult(tStr);
        timeLefty = 4;

        // Gap between the device clock and the received time read as a calendar time; timeBundle
        // holds the same string as tStr here. On API 29 and higher only half of it is applied.
        korrect = System.currentTimeMillis() - Jon.strokaTimeToLongCalendar(timeBundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            korrect = korrect / 2;
        }

        Log.e(TAG + ' ' + Jon.logWithLineNumber() + ": ", "Статус сигнал " + timeLefty + " mParam1 " + mParam1 + " " + Jon.strokaTimeToLongRezult(mParam1) + " timesB " + timesB + " korrect " + korrect);
        // Delay before the first tick is the target minus 3000 ms minus the adjusted received
        // time. "3", "2", "1" and "0" come one second apart, so "0" appears 3000 ms after the
        // first tick. Example: target 60000, timesB 49800 and korrect 200 give e1 = 7000, so "3"
        // shows after 7 s and "0" after 10 s. A negative e1 makes the first tick run at once.
        long e1 = Jon.strokaTimeToLongRezult(mParam1) - 3000 - (timesB + korrect);

        // One-element array so the anonymous runnable can decrement the counter; it starts at 3.
        final int[] timeLeft = {timeLefty - 1};
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Обновляем UI
                long nextUpdateDelay = 1000;
                // Trace: 3 shows "3", 2 and 1 fall through to the last branch, 0 shows "0" and
                // plays the tone, and -1 ends the loop.
                if (timeLeft[0] > 2) {
                    schet.setText("3");
                } else if (timeLeft[0] == 0) {
                    schet.setText("0");
                    mActivity.playTone();
                    // After "0" the final step comes 300 ms later instead of 1000.
                    nextUpdateDelay = 300;
                } else if (timeLeft[0] < 0) {
                    // Таймер завершен
                    bloktaimer.setVisibility(View.GONE);
                    // This delayed call is not the removed updateRunnable, so onCountdownFinished
                    // checks bloktaimer itself.
                    handler.postDelayed(() -> onCountdownFinished(), 300);
                    return;
                } else {
                    schet.setText(String.valueOf(timeLeft[0]));
                }
                timeLeft[0]--;
                handler.postDelayed(this, nextUpdateDelay);
            }
        };
        // Запускаем обратный отсчет
        handler.postDelayed(updateRunnable, e1);
    }

    private void onCountdownFinished() {
        // Действие после завершения обратного отсчета
        if (bloktaimer == null) return; // экран уже закрыт - назад не нажимаем
        // Drops any tick that is still pending before leaving the screen.
        if (handler != null && updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        mActivity.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        // Убираем все callbacks из handler'а
        if (handler != null && updateRunnable != null) {
            // Stops pending ticks so none of them touches the nulled views after this point.
            handler.removeCallbacks(updateRunnable);
        }

        // Очищаем ссылки на Views
        name = null;
        // A null bloktaimer tells onCountdownFinished that the screen is already gone.
        times = null;
        schet = null;
        bloktaimer = null;
        greenFon = null;

        super.onDestroyView();
    }

}
