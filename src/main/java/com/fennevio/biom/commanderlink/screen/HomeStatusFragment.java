/*
 * Shows whether the command receiver is ready, along with the saved server address, the device id
 * and a build label, and lets the user reset the network. Readiness arrives by two paths. One is
 * an EventSubscriber for Connection_Status, registered with CentralDataEngine from onResume to
 * onPause. The other is a BroadcastReceiver for the ConnectionStatus action, registered in
 * onCreate and removed in onDetach. Both post to the UI thread and set the text and background:
 * green for ready, white otherwise. The floating button sends Network_Reset and then
 * Network_Restart one second later, and the resetIp menu item sends OperationBeforeResetIP.
 */
package com.fennevio.biom.commanderlink.screen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.security.KeyChain;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.R;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.EventSubscriber;
import com.fennevio.biom.commanderlink.service.EventType;

import java.io.File;
import java.io.FileInputStream;

public class HomeStatusFragment extends Fragment implements View.OnClickListener  {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * These views are bound in onCreateView and stay null before then, so the callbacks below
     * check receiverStatusTextView before touching them.
     */
    TextView receiverStatusTextView;
    TextView URLTextView;
    TextView deviceIDTextView;
    TextView buildVersionTextView;
    LinearLayout statusLayout;
    Button manualConnectButton;


    private String mParam1;
    private String mParam2;
    CentralDataEngine mEngine;
    private OnFragmentInteractionListener mListener;

    EventSubscriber m_connectionResult = new EventSubscriber() {

        @Override
        public void subscribe(Message msg) {
            String m_sCommonName = (String) msg.obj;
            // msg.arg2 carries the status code. It is boxed into a final Integer so the Runnable
            // can capture it, and it is unboxed again for the comparison. For example, arg2 = 0
            // gives "Ready" on green, and arg2 = 3 gives "Not Ready" on white.
            final Integer statusCode = msg.arg2;
            Log.d("CommandLink", "Network Event Status Code " + statusCode);
            // The engine may call subscribe off the main thread, so the view changes are posted to
            // the UI thread.
            getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (statusCode == 0) {
                            if (receiverStatusTextView != null) {
                                receiverStatusTextView.setText("Ready");
                                statusLayout.setBackgroundColor(Color.GREEN);
                                statusLayout.invalidate();
                            }
                        } else {
                            if (receiverStatusTextView != null) {
                                receiverStatusTextView.setText("Not Ready");
                                statusLayout.setBackgroundColor(Color.WHITE);
                                statusLayout.invalidate();
                            }
                        }
                    }
                }
            );
        }
    };


    /**
     * The framework recreates fragments through this no-argument constructor and then restores the
     * Bundle set in newInstance.
     */
    public HomeStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeStatusFragment.
     */
    public static HomeStatusFragment newInstance(String param1, String param2) {
        HomeStatusFragment fragment = new HomeStatusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this call, onCreateOptionsMenu is not invoked and the resetIp item never
        // appears.
        setHasOptionsMenu(true);
        mEngine = CentralDataEngine.getEngine();
        // The broadcast receiver is registered here and removed in onDetach, so it keeps working
        // while the fragment is paused. The engine subscriber does not.
        registerComponent();
    }

    /**
     * Renders one line of text into a bitmap that is exactly its size. The baseline is -ascent,
     * which puts the tops of the glyphs at y = 0, and the height is ascent plus descent. For
     * example, ascent -20 and descent 5 give a bitmap 25 pixels high with the text drawn at y =
     * 20. Empty text measures 0 wide, and Bitmap.createBitmap rejects a zero width.
     */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        // The int cast truncates, so a measured width of 52.7 becomes 52.
        int width = (int) (paint.measureText(text) + 0.0f);
        int height = (int) (baseline + paint.descent() + 0.0f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes on every resume and unsubscribes in onPause, so status events are not
        // delivered while the fragment is paused.
        RegisterEvents();
        // A connection made before this subscription raises no new event here, so the engine's
        // current state is read directly. When the engine is not connected, the text set in
        // onCreateView stays.
        if (mEngine.isConnect()) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (receiverStatusTextView != null) {
                                receiverStatusTextView.setText("Ready");
                                statusLayout.setBackgroundColor(Color.GREEN);
                                statusLayout.invalidate();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UnRegisterEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_status, container, false);
        if (view != null) {
            statusLayout = view.findViewById(R.id.StatusLayout);
            receiverStatusTextView = view.findViewById(R.id.commanderReceiverStatus);
            URLTextView = view.findViewById(R.id.commanderURL);
            deviceIDTextView = view.findViewById(R.id.deviceID);
            buildVersionTextView = view.findViewById(R.id.commandLinkVersion);
            // The floating action button is the only view routed to onClick.
            view.findViewById(R.id.floatingActionButton).setOnClickListener(this);
            // The layout starts white, to match the initial "Not Ready" text.
            if(statusLayout!=null){
                statusLayout.setBackgroundColor(Color.WHITE);
            }
        }
        if(URLTextView != null){
            // Shows the address stored under the "ServerAddress" key in the application's saved
            // settings.
            URLTextView.setText(CommanderApplication.getInstance().getSaveString("ServerAddress"));
        }
        if(receiverStatusTextView != null){
            receiverStatusTextView.setText("Not Ready");
        }
        if(deviceIDTextView != null){
            deviceIDTextView.setText(CommanderApplication.getInstance().getDeviceId_2());
        }
        if( buildVersionTextView != null){
            buildVersionTextView.setText("Version = 4.0.0.108");
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Otherwise attaching throws a
        // RuntimeException before the permission request is made.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Asks for write-storage and fine-location permissions with request code 1 each time the
        // fragment attaches. The results are delivered to the activity, not to this fragment.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        int id = item.getItemId();
        // Only resetIp is handled here. Every item still goes to super, and super's result is
        // returned.
        if (id == R.id.resetIp) {
            mEngine.sendEvent(EventType.OperationBeforeResetIP);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removes the receiver registered in onCreate, which pairs the two calls over the
        // fragment's lifetime.
        unregisterComponent();
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.homemenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reads the whole WEBS-CA.crt file from the root of external storage into memory, then starts
     * the system KeyChain install screen with that certificate under the name "CommanderLink". Any
     * exception, such as a missing file, is printed and swallowed, and no install screen opens.
     */
    public void testCAinstallCertificate() {
        try {
            // init cert file
            String filePath = "" + Environment.getExternalStorageDirectory() + File.separatorChar + "WEBS-CA.crt";
            File certificateFile = new File(filePath);
            FileInputStream fis = new FileInputStream(certificateFile);
            // The buffer is sized from the file length, so the certificate is passed as one byte
            // array.
            byte[] cert = new byte[(int) certificateFile.length()];
            fis.read(cert);
            fis.close();

            // store in keychain
            Intent installIntent = KeyChain.createInstallIntent();
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert);
            installIntent.putExtra(KeyChain.EXTRA_NAME, "CommanderLink");
            // Uses request code 1, the same value as the permission request in onAttach.
            startActivityForResult(installIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void RegisterEvents() {
        // This check turns a call made before onCreate sets mEngine into a no-op.
        if (mEngine == null)
            return;
        mEngine.registerSubcriber(EventType.Connection_Status, m_connectionResult);
    }

    private void UnRegisterEvents() {
        if (mEngine == null)
            return;
        mEngine.unregisterSubcriber(EventType.Connection_Status, m_connectionResult);
    }

    /**
     * Receives the ConnectionStatus broadcasts registered in registerComponent and mirrors the
     * status string into the view.
     */
    private BroadcastReceiver mLocalCommandsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CommandLink","Receive Local Notification Command");
            // Only the ConnectionStatus action is handled. Its "status" extra is shown as is, and
            // a case-insensitive "ready" turns the layout green. One without it changes nothing.
            if ("com.commanderLink.ConnectionStatus".equals(intent.getAction())) {
                final String status = intent.getStringExtra("status");
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (receiverStatusTextView != null && status != null)
                                {
                                    receiverStatusTextView.setText(status);
                                    if(status.equalsIgnoreCase("ready"))
                                    {
                                        statusLayout.setBackgroundColor(Color.GREEN);
                                    }else {
                                        statusLayout.setBackgroundColor(Color.WHITE);
                                    }
                                }
                            }
                        }
                );
            }
        }
    };


    /**
     * Needs an attached activity, which is why it is called from onCreate, after onAttach.
     */
    public void registerComponent() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.commanderLink.ConnectionStatus");
        getActivity().registerReceiver(mLocalCommandsReceiver, iFilter);
    }

    public void unregisterComponent() {
        if(mLocalCommandsReceiver != null){
            getActivity().unregisterReceiver(mLocalCommandsReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.floatingActionButton){
            // The reset is sent at once and the restart 1000 ms later, so the restart arrives
            // after the reset.
            mEngine.sendEvent(EventType.Network_Reset);
            mEngine.sendEventDelay(EventType.Network_Restart,1000);
        }
    }
}
