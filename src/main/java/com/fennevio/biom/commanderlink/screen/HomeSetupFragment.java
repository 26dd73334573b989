/*
 * Runs the device's first-time setup screen, where the user types or scans a server address,
 * confirms it, and then watches the connection and certificate steps complete. onCreate takes the
 * CentralDataEngine singleton, subscribes four EventSubscribers and observes the CameraX provider.
 * onCreateView binds the step layouts and the two floating buttons. Button presses save the
 * address and send engine events. Replies arrive through the subscribers, which post to the main
 * thread and move currentStep and step visibility forward. The camera preview and the barcode
 * analysis feed scanned text back as a ProcessQRCode event, and onDestroy removes the
 * subscriptions again.
 */
package com.fennevio.biom.commanderlink.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChain;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.common.MlKitException;
import com.fennevio.biom.commanderlink.CameraSource;
import com.fennevio.biom.commanderlink.CameraXViewModel;
import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.GraphicOverlay;
import com.fennevio.biom.commanderlink.R;
import com.fennevio.biom.commanderlink.VisionImageProcessor;
import com.fennevio.biom.commanderlink.barcodescanner.BarcodeScannerProcessor;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.CommanderLinkForeGroundService;
import com.fennevio.biom.commanderlink.service.EventSubscriber;
import com.fennevio.biom.commanderlink.service.EventType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeSetupFragment#newInstance} factory method to
 * create an instance of this fragment.
 * <p>
 * Home Setup Screen
 * Steps
 * 1 - Collect commander URL to connect
 * 2 - Click Next , system try to connection to commander endpoint
 * 3 - If connection is success , the system will try to download the certificate.
 * 4 - If all steps complete successfully , the homesetupScreen can be closed.
 */
public class HomeSetupFragment extends Fragment implements  View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The event handlers and the click handler write this field, but the only read is in onClick,
     * where a valid typed address moves -1 back to 0.
     */
    int currentStep =0;  // -1 - invalid address or QR code scan in progress , 0 - wait user to input the commander url , 1 - commander connection succeeded , 2 - root certificate installed.
    /**
     * Bundle keys used by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code for the camera permission; onRequestPermissionsResult handles only this code
     * and passes every other code to super.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code given to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;

    /**
     * Stays null until the CameraXViewModel LiveData delivers a provider; until then every bind
     * method returns early and QR capture does nothing.
     */
    private ProcessCameraProvider cameraProvider;
    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    private CameraSelector cameraSelector;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    /**
     * Set to true on every analysis rebind, so the first frame after a bind pushes its dimensions
     * to the overlay once, and later frames skip that step.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;
    /**
     * Replaced by a new BarcodeScannerProcessor on each analysis bind, after the previous one is
     * stopped; cleanUp and onDestroy stop it as well.
     */
    private VisionImageProcessor imageProcessor;
    private Size mPreviewSize;
    private int mSensorOrientation;

    Drawable testDrawable;
    private String mParam1;
    private String mParam2;

    ExtendedFloatingActionButton floatingActionButton;
    ExtendedFloatingActionButton floatingQRButton;
    TextView connectionStatus;
    TextView certificateStatus;
    LinearLayout step1_setupLayout;
    LinearLayout step2_setupLayout;
    LinearLayout step3_setupLayout;
    LinearLayout step4_setupLayout;
    LinearLayout cameraQRLayout;
    EditText commandServerURLEditText;
    CentralDataEngine mEngine;
    EditText commanderRestAPIPortEditText;
    EditText commanderPortActiveMQEditText;
    EditText deviceSerialEditText;
    /**
     * Holds the text of the URL field, refreshed by the text watcher and in onClick. Whether it is
     * empty decides if the QR button or the Next button is shown.
     */
    String serverAddress = "";

    private OnFragmentInteractionListener mListener;
    private CameraSource mCameraSource = null;

    /**
     * True while QR capture is running. With an empty URL field, it makes a button press act as
     * "cancel scan" rather than "start scan".
     */
    boolean isCameraOn = false;

    public HomeSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called only because onCreate calls setHasOptionsMenu(true); the items it inflates are
     * handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.homemenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeSetupFragment.
     */
    public static HomeSetupFragment newInstance(String param1, String param2) {
        HomeSetupFragment fragment = new HomeSetupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment never receives onCreateOptionsMenu, and the reset and
        // export items never appear.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // If the engine is null, RegisterEvents returns without subscribing, so no connection,
        // certificate or QR result would ever reach this screen.
        mEngine = CentralDataEngine.getEngine();
        // Paired with UnRegisterEvents in onDestroy, which removes the same four subscriber
        // instances.
        RegisterEvents();
        // lensFacing is an instance field, so its initializer has run at construction and it is
        // already LENS_FACING_BACK here, although it is declared further down.
        cameraSelector =
                new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        Application applicationContext = getActivity().getApplication();
        ViewModelProvider viewModelProvider =
                new ViewModelProvider(
                        this,
                        ViewModelProvider.AndroidViewModelFactory.getInstance(applicationContext));
        // The observer is tied to this fragment's lifecycle. Each delivered provider is stored,
        // and both use cases are rebound straight away, which needs previewView and graphicOverlay
        // from onCreateView.
        viewModelProvider
                .get(CameraXViewModel.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            bindAllCameraUseCases();
                        });

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // cleanUp runs before the subscriptions are removed, and it touches cameraQRLayout and
        // step1_setupLayout, so those view fields must still be set at this point.
        cleanUp();
        UnRegisterEvents();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }
    /**
     * unbindAll first, so that the rebinding below starts from no use cases bound to the provider;
     * the preview and the analysis are then rebuilt in that order.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindAnalysisUseCase();
        }
    }

    /**
     * Builds a new Preview that renders into previewView and binds it to this fragment's
     * lifecycle, so the camera runs while the fragment is started.
     */
    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();
        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
    }



    /**
     * Sets up the frame path to the barcode scanner: each frame from ImageAnalysis goes to
     * BarcodeScannerProcessor, which draws its results on graphicOverlay.
     */
    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        // A fresh processor for each bind; the old one was stopped just above so two scanners
        // never share the overlay.
        imageProcessor = new BarcodeScannerProcessor(getContext());

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();

        analysisUseCase = builder.build();

        needUpdateGraphicOverlayImageSourceInfo = true;

        analysisUseCase.setAnalyzer(
                // the analyzer itself runs on the main thread.
                ContextCompat.getMainExecutor(getContext()),
                imageProxy -> {
                    if (needUpdateGraphicOverlayImageSourceInfo) {
                        // With the back lens this is false; only a front lens mirrors the image on
                        // the overlay.
                        boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
                        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                        // For a rotation of 90 or 270 the upright image is sideways, so width and
                        // height swap: a 640x480 frame rotated 90 is reported to the overlay as
                        // 480x640.
                        if (rotationDegrees == 0 || rotationDegrees == 180) {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
                        } else {
                            graphicOverlay.setImageSourceInfo(
                                    imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
                        }
                        needUpdateGraphicOverlayImageSourceInfo = false;
                    }
                    try {
                        // Errors from ML Kit are shown as a short toast, and analysis carries on
                        // with the next frame.
                        imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        // Binds with the same selector and lifecycle as the preview, so both use cases share one
        // camera.
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, analysisUseCase);
    }

    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ADJUST_PAN pans the window so the focused URL or port field stays visible above the soft
        // keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_setup, container, false);

        floatingActionButton = view.findViewById(R.id.floatingActionButton);
        floatingQRButton = view.findViewById(R.id.floatingQRButton);
        testDrawable = floatingActionButton.getIcon();

        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener(this);
            floatingActionButton.setTextColor(Color.WHITE);
        }



        // here add the floatingQRButton handler.
        if (floatingQRButton != null) {
            floatingQRButton.setOnClickListener(this);
        }


        // get camera QR layout
        cameraQRLayout = view.findViewById(R.id.cameraQRLayout);
        // Step 1 holds the device ID and the URL field; both are looked up inside this layout
        // rather than the root view.
        step1_setupLayout = view.findViewById(R.id.setupLayoutStep1);

        if (step1_setupLayout != null) {
            deviceSerialEditText = step1_setupLayout.findViewById(R.id.deviceId);
            if (deviceSerialEditText != null) {
                // Shows the device ID from the application object; the field is only filled here.
                deviceSerialEditText.setText(CommanderApplication.getInstance().getDeviceId_2());
            }
            commandServerURLEditText = step1_setupLayout.findViewById(R.id.commanderURLEdit);

            if (commandServerURLEditText != null) {
                    // This is the address saved by a previous Next press (the ServerAddress key
                    // set in onClick), so a returning user sees it filled in.
                    serverAddress = CommanderApplication.getInstance().getSaveString("ServerAddress");
                if (serverAddress == null) {
                    commandServerURLEditText.setText("");
                } else {
                    // The Next button is enabled only when a non-empty address was saved.
                    if (serverAddress != null && serverAddress.length() > 0) {
                        commandServerURLEditText.setText(serverAddress);
                        if (floatingActionButton != null) {
                            floatingActionButton.setEnabled(true);
                        }
                    }
                }

            }

            // Runs after every edit. Empty text swaps to the QR button. Any text shows Next in the
            // theme accent color, hides the camera layout and shows the step 1 and step 2 layouts.
            // Programmatic setText calls elsewhere also land here.
            commandServerURLEditText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    serverAddress = commandServerURLEditText.getText().toString();
                    if (serverAddress != null && serverAddress.length() > 0 && floatingActionButton != null) {
                        floatingActionButton.setEnabled(true);
                        floatingActionButton.setVisibility(View.VISIBLE);
                    }
                    if (serverAddress.length() == 0) {
                        floatingActionButton.setVisibility(View.INVISIBLE);
                        floatingQRButton.setVisibility(View.VISIBLE);
                        floatingQRButton.setIconResource(R.drawable.ic_qr_code);
                    }else {
                        floatingQRButton.setVisibility(View.INVISIBLE);
                        floatingActionButton.setVisibility(View.VISIBLE);
                        cameraQRLayout.setVisibility(View.GONE);
                        floatingActionButton.setTextColor(Color.WHITE);
                        floatingActionButton.setText("Next");
                        floatingActionButton.setBackgroundColor(getThemesColor());
                        step1_setupLayout.setVisibility(View.VISIBLE);
                        step2_setupLayout.setVisibility(View.VISIBLE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }
        // Steps 2 to 4 start hidden; the click handler and the connection and certificate
        // subscribers reveal them as results come in.
        step2_setupLayout = view.findViewById(R.id.setupLayoutStep2);
        if (step2_setupLayout != null) {
            step2_setupLayout.setVisibility(View.INVISIBLE);
            connectionStatus = step2_setupLayout.findViewById(R.id.step2Status);
        }

        step3_setupLayout = view.findViewById(R.id.setupLayoutStep3);
        if (step3_setupLayout != null) {
            step3_setupLayout.setVisibility(View.INVISIBLE);
            certificateStatus = step3_setupLayout.findViewById(R.id.step3Status);
        }

        step4_setupLayout = view.findViewById(R.id.setupLayoutStep4);
        if (step4_setupLayout != null) {
            step4_setupLayout.setVisibility(View.INVISIBLE);
        }
        connectionStatus.setVisibility(View.INVISIBLE);
        certificateStatus.setVisibility(View.INVISIBLE);
        step4_setupLayout.setVisibility(View.INVISIBLE);

        // Applies the same rule as the text watcher to the starting text: no address means the QR
        // button on a white background, otherwise Next in the accent color.
        if (serverAddress.length() == 0) {
            floatingActionButton.setVisibility(View.INVISIBLE);
            floatingQRButton.setVisibility(View.VISIBLE);
            floatingQRButton.setBackgroundColor(Color.WHITE);
            floatingQRButton.setIconResource(R.drawable.ic_qr_code);
            step1_setupLayout.setVisibility(View.VISIBLE);
            cameraQRLayout.setVisibility(View.GONE);
        } else {
            step1_setupLayout.setVisibility(View.VISIBLE);
            cameraQRLayout.setVisibility(View.GONE);
            floatingActionButton.setTextColor(Color.WHITE);
            floatingQRButton.setVisibility(View.INVISIBLE);
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setText("Next");
            floatingActionButton.setBackgroundColor(getThemesColor());

        }


        // Every new view restarts at step 0 and tells the foreground service that setup is not
        // done; a saved FinishSetup flag is only looked at on the next button press.
        currentStep = 0;
        CommanderLinkForeGroundService.setIsSetupDone(false);

        // These are set only here, after onCreate has started observing the camera provider; the
        // bind methods dereference both of them.
        previewView = view.findViewById(R.id.preview);
        graphicOverlay = view.findViewById(R.id.barcodeOverlay);

        return view;
    }

    /**
     * Forwards to the host activity; when detached, mListener is null and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement the listener fails at once with a
        // RuntimeException, rather than later at onButtonPressed.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // request storage and location permissions
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Handles ProcessQRCode: msg.obj is the scanned text, parsed on the UI thread as JSON. The
     * keys token, commander and notification port must all be present, since getString throws
     * otherwise. Any failure is caught and printed, and the screen is left as it was.
     */
    EventSubscriber m_processQRDataEvent = new EventSubscriber() {

        @Override
        public void subscribe(Message msg) {
            final String qrCodeValue = (String)msg.obj;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the QR code carries the commander url and token
                    try {
                        JSONObject jsonObject = new JSONObject(qrCodeValue);
                        // The token value is not kept; the call only makes a code without a token
                        // fail.
                        jsonObject.getString("token");
                        String commanderServerAddress = jsonObject.getString("commander");
                        String commanderUrl = commanderServerAddress;
                        // A null value splits as an empty string, which gives one segment, "". A
                        // value made only of slashes splits to zero segments, and the length check
                        // keeps segments.length - 1 from being -1.
                        String[] segments = (commanderServerAddress != null ? commanderServerAddress : "").split("/");
                        if (segments.length >= 1 ) {
                            // The check ignores case: a value ending in "/Commander" is kept as it
                            // is, while a value ending in any other last segment, such as
                            // "host:8443", gets "/commander" appended.
                            if (!segments[segments.length - 1].toLowerCase().equals("commander")) {
                                commanderUrl = commanderServerAddress + "/commander";
                            }
                        }
                        // The port is read so that a missing key fails the whole parse; here it is
                        // only logged.
                        String device_notification_port = jsonObject.getString("notification port");

                        Log.d("CommanderLink","QR code Scan Success  ==> "+commanderServerAddress+device_notification_port);

                        // stop the qr code scan and setupscreen , and go on the Next Step.
                        cleanUp();
                        // hide QR Code layout
                        cameraQRLayout.setVisibility(View.GONE);

                        // set the floating QR button invisible , property reset back.
                        floatingQRButton.setVisibility(View.INVISIBLE);
                        floatingActionButton.setText("Next");
                        floatingActionButton.setBackgroundColor(getThemesColor());
                        // setText fires the text watcher with non-empty text, which shows Next,
                        // hides the QR button and reveals step 2.
                        commandServerURLEditText.setText(commanderUrl);

                        // show the setup layout screen again with next button
                        step1_setupLayout.setVisibility(View.VISIBLE);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }
            });
        }

    };


    /**
     * Handles Connection_Status: arg2 is the status and 0 means the connection succeeded. The work
     * is posted to the main looper because the views may only be changed on the UI thread.
     */
    EventSubscriber m_connectionResult = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // connect to server side is processed and generate status for user
            final String serverAddress = (String)message.obj;
            final Integer status = message.arg2;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // On success with setup not yet finished, the screen moves to step 1, shows
                    // the certificate area and relabels the button Wait. If FinishSetup is already
                    // true, a success leaves the screen unchanged.
                    if (status == 0 ) {
                        String saveString = CommanderApplication.getInstance().getSaveString("FinishSetup");
                        if (saveString == null || !saveString.equalsIgnoreCase("true")) {
                            currentStep = 1;
                            step3_setupLayout.setVisibility(View.VISIBLE);
                            connectionStatus.setText(R.string.SetupInstructionStep2Success);
                            connectionStatus.setVisibility(View.VISIBLE);
                            certificateStatus.setVisibility(View.VISIBLE);
                            floatingActionButton.setText("Wait");
                            floatingActionButton.setBackgroundColor(getThemesColor());
                        }
                    } else {
                        // Any non-zero status drops back to step 0 and shows the failure text, so
                        // the user can press Next again to retry.
                        currentStep = 0;
                        step3_setupLayout.setVisibility(View.VISIBLE);
                        connectionStatus.setText(R.string.SetupInstructionStep2Fail);
                        connectionStatus.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Handles Certificate_Notification using arg1. 3 completes setup, 2 shows the step 3 failure
     * text and resets to step 0, 0 shows the step 3 in-progress text, and any other value changes
     * nothing.
     */
    EventSubscriber m_certificateResult = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            // download certificate is processed and generate status for users
            final Integer errorCode = message.arg1;

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (errorCode == 3) {
                        currentStep = 2;
                        step3_setupLayout.setVisibility(View.GONE);
                        step4_setupLayout.setVisibility(View.VISIBLE);
                        floatingActionButton.setText("Done");
                        floatingActionButton.setBackgroundColor(getThemesColor());
                        // Persisting FinishSetup makes the next button press send
                        // LoadHomeStatusScreen instead of fetching from the server again.
                        CommanderApplication.getInstance().setSaveString("FinishSetup","true");
                        CommanderLinkForeGroundService.setIsSetupDone(true);
                        // The invalidate calls ask for a redraw of the changed step 3 layout and
                        // button.
                        step3_setupLayout.invalidate();
                        floatingActionButton.invalidate();
                    } else if (errorCode == 2) {
                        currentStep = 0;
                        step3_setupLayout.setVisibility(View.VISIBLE);
                        certificateStatus.setText(R.string.SetupInstructionStep3Fail);
                    } else if (errorCode == 0) {
                        step3_setupLayout.setVisibility(View.VISIBLE);
                        certificateStatus.setText(R.string.SetupInstructionStep3On);
                    }
                }
            });

        }
    };


    /**
     * Handles StartQRCodeScan by opening the camera layout and starting capture, the same way the
     * QR button does, but without checking the camera permission first.
     */
    EventSubscriber m_startQRCodeScan = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    step1_setupLayout.setVisibility(View.GONE);
                    cameraQRLayout.setVisibility(View.VISIBLE);
                    startQRCapture();
                    floatingQRButton.setIconResource(R.drawable.ic_cancel);
                    isCameraOn = true;
                }
            });
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        if (id == R.id.resetIp) {

            // Network_Reset is sent to the engine first; then the screen returns to step 0 and the
            // stored URL, the field and the saved ServerAddress are cleared.
            mEngine.sendEvent(EventType.Network_Reset);
            connectionStatus.setVisibility(View.INVISIBLE);
            certificateStatus.setVisibility(View.INVISIBLE);
            step4_setupLayout.setVisibility(View.INVISIBLE);
            currentStep = 0;

            CommanderLinkForeGroundService.setIsSetupDone(false);
            CommanderApplication.setUrl("", "");
            serverAddress = "";
            // Clearing the field fires the text watcher, which already hides Next and shows the QR
            // button.
            this.commandServerURLEditText.setText("");
            if (serverAddress.length() == 0) {
                floatingActionButton.setVisibility(View.INVISIBLE);
                floatingQRButton.setVisibility(View.VISIBLE);
                floatingQRButton.setBackgroundColor(Color.WHITE);
                floatingQRButton.setIconResource(R.drawable.ic_qr_code);
            } else {
                floatingQRButton.setVisibility(View.INVISIBLE);
                floatingActionButton.setVisibility(View.VISIBLE);
                cameraQRLayout.setVisibility(View.GONE);
                floatingActionButton.setTextColor(Color.WHITE);
                floatingActionButton.setText("Next");
                floatingActionButton.setBackgroundColor(getThemesColor());
                step1_setupLayout.setVisibility(View.VISIBLE);
                step2_setupLayout.setVisibility(View.VISIBLE);
            }
            // With the saved address empty, the next onCreateView starts on the QR button instead
            // of Next.
            CommanderApplication.getInstance().setSaveString("ServerAddress", "");
        } else if (id == R.id.ExportLog) {
            // Every export creates its own single-thread executor, shut down once its task is given.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            // The export file name uses the time of the menu press, not the time the dump
            // finishes.
            Date log_date = new Date();

            // "HH" is the 24-hour field, so 03:05:09 and 15:05:09 on one day give different names.
            String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator
                    + "CommanderLink_" +
                    DateFormat.format("yyyyMMdd_HHmmss", log_date).toString() + ".log";

            // The logcat dump and the file writing run on the executor thread; only the toast goes
            // back to the main thread, through the handler.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Background work here: dump logcat into the log file
                    boolean exception = false;
                    BufferedOutputStream fBuffer = null;

                    try {
                        // "logcat -d" prints the buffered log and then exits, so the readLine loop
                        // below reaches end of stream and stops.
                        Process process = Runtime.getRuntime().exec("logcat  -d");
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        File file = new File(storagePath);
                        FileOutputStream fOut = null;
                        try {
                            fOut = new FileOutputStream(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            exception = true;
                        }
                        // The copy runs only if the file could be opened; otherwise the reader is
                        // still closed and the process destroyed below.
                        if (exception == false) {
                            fBuffer = new BufferedOutputStream(fOut);
                            String line = "";

                            try {
                                while ((line = bufferedReader.readLine()) != null) {
                                    // Each line is written as its bytes in the platform default
                                    // charset, followed by CRLF.
                                    fBuffer.write(line.getBytes());
                                    fBuffer.write("\r\n".getBytes());
                                }
                            } catch (IOException e) {
                                exception = true;
                            }

                            try {
                                fBuffer.flush();
                                fBuffer.close();

                            } catch (Exception e) {
                                exception = true;
                            }

                        }
                        bufferedReader.close();
                        process.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                        exception = true;
                    }
                    // The toast is posted on the main thread in every case, and says whether the
                    // file was written.
                    final boolean failed = exception;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),(failed ? "Export log failed ==>" : "Export log ==>")+storagePath, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            // shutdown lets the one queued export finish but accepts no new tasks; the executor's
            // thread ends when the dump is done.
            executor.shutdown();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Both floating buttons share this handler, and the text in the URL field decides what
     * happens. Empty text cancels or starts a QR scan. Text is completed, checked, and then either
     * opens the home status screen, if setup is finished, or saves the address and asks the engine
     * to fetch commands.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.floatingActionButton || v.getId() == R.id.floatingQRButton) {

            serverAddress = commandServerURLEditText.getText().toString();
            if (serverAddress.length() == 0) {

                // cancel button pressed
                if (isCameraOn == true) {
                    cleanUp();
                    isCameraOn = false;
                    if (serverAddress != null && serverAddress.length() == 0) {
                        floatingActionButton.setVisibility(View.INVISIBLE);
                        floatingQRButton.setVisibility(View.VISIBLE);
                        floatingQRButton.setBackgroundColor(Color.WHITE);
                        floatingQRButton.setIconResource(R.drawable.ic_qr_code);
                    }
                } else {        // request QR code button pressed
                    // Without the camera permission only a request is made, after the rationale
                    // when the system asks for one. The camera layout is still shown, and a later
                    // press starts capture.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // With the permission already granted, capture starts at once and the
                        // button turns into a cancel icon on white.
                        floatingQRButton.setBackgroundColor(Color.WHITE);
                        floatingQRButton.setIconResource(R.drawable.ic_cancel);
                        startQRCapture();
                        isCameraOn = true;
                    } else {
                        requestCameraPermission();
                    }

                    cameraQRLayout.setVisibility(View.VISIBLE);
                    step1_setupLayout.setVisibility(View.INVISIBLE);
                    currentStep = -1;   // disable the floatButton until change url or cancel QR code selection.

                }
            } else {
                serverAddress = commandServerURLEditText.getText().toString();
                // The check looks for "commander" anywhere in the text. "host:8080" becomes
                // "host:8080/commander", while an address that already contains the word anywhere
                // is left as it is.
                if (!serverAddress.contains("commander")) {
                    serverAddress += "/commander";
                    // This setText also fires the text watcher, so the field, the buttons and step
                    // 2 are refreshed before validation.
                    commandServerURLEditText.setText(serverAddress);
                }

                if (serverAddress.length() > 0) {
                    // Patterns.WEB_URL must match the whole string. A mismatch shows the
                    // invalid-address text in step 2 and returns before anything is saved or sent.
                    if (Patterns.WEB_URL.matcher(serverAddress).matches()) {
                        if (floatingActionButton != null) {
                            floatingActionButton.setEnabled(true);
                            floatingActionButton.setVisibility(View.VISIBLE);
                            if (currentStep == -1) {
                                currentStep = 0;
                            }
                        }
                    } else {
                        connectionStatus.setText(R.string.SetupInvalidAddress);
                        connectionStatus.setVisibility(View.VISIBLE);
                        step2_setupLayout.setVisibility(View.VISIBLE);
                        currentStep = -1;
                        return;
                    }
                }
            }

            // A missing FinishSetup value counts as not finished.
            boolean finishStep = false;
            String finish = CommanderApplication.getInstance().getSaveString("FinishSetup");
            if (finish != null) {
                finishStep = finish.equalsIgnoreCase("true");
            }
            if (finishStep) {
                // Once setup is finished, the address is neither saved nor fetched again; the
                // engine is only asked to show the home status screen.
                mEngine.sendEvent(EventType.LoadHomeStatusScreen);
                CommanderLinkForeGroundService.setIsSetupDone(true);
            } else {
                if (serverAddress != null && serverAddress.length() > 0) {
                    // save the server address, then let the engine fetch commands from the server
                    CommanderApplication.getInstance().setSaveString("ServerAddress", serverAddress);
                    mEngine.sendEvent(EventType.FetchCommandFromServer);
                }
            }
        }
    }

    /**
     * processInstallCACertificate .
     * install CA certificate
     */
    public void processInstallCACertificate() {
        try {
            // The file is WEBS-CA.crt at the external storage root.
            String path = "" + Environment.getExternalStorageDirectory() + File.separatorChar + "WEBS-CA.crt";
            File f = new File(path);
            FileInputStream fin = new FileInputStream(f);
            // The array length comes from the file size cast to int, so the buffer matches the
            // file for any file under 2 GB.
            byte[] cert = new byte[(int) f.length()];
            fin.read(cert);
            fin.close();
            Intent installIntent = KeyChain.createInstallIntent();
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert);
            installIntent.putExtra(KeyChain.EXTRA_NAME, "CommanderLink");
            startActivityForResult(installIntent, 1);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }


    /**
     * Renders one line of text into a bitmap sized exactly to it. The width is the measured
     * advance, truncated. The height is ascent plus descent: with an ascent of -20 and a descent
     * of 5, the baseline is at y=20 and the bitmap is 25 pixels high. Empty text gives width 0,
     * and Bitmap.createBitmap rejects that with IllegalArgumentException.
     */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.0f);
        int height = (int) (baseline + paint.descent() + 0.0f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * public interface OnFragmentInteractionListener
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity, which onAttach requires; onButtonPressed passes the
         * Uri through it.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Subscribes the four handlers by event type; UnRegisterEvents must remove the same instances
     * for the same types.
     */
    private void RegisterEvents() {
        if (mEngine == null) {
            return;
        }

        mEngine.registerSubcriber(EventType.Connection_Status, m_connectionResult);
        mEngine.registerSubcriber(EventType.Certificate_Notification, m_certificateResult);
        mEngine.registerSubcriber(EventType.StartQRCodeScan, m_startQRCodeScan);

        mEngine.registerSubcriber(EventType.ProcessQRCode, m_processQRDataEvent);
    }

    private void UnRegisterEvents() {
        if (mEngine == null) {
            return;
        }

        mEngine.unregisterSubcriber(EventType.Connection_Status, m_connectionResult);
        mEngine.unregisterSubcriber(EventType.Certificate_Notification, m_certificateResult);
        mEngine.unregisterSubcriber(EventType.StartQRCodeScan, m_startQRCodeScan);

        mEngine.unregisterSubcriber(EventType.ProcessQRCode, m_processQRDataEvent);
    }

    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is called for, the permission is requested directly and the snackbar
        // is skipped.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // The request only happens when the snackbar's OK action is tapped; until then no
        // permission dialog appears.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(getActivity(), permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };
        // Otherwise the rationale is shown first, and its OK action makes the request.
        Snackbar.make(floatingQRButton, "Access to the camera is needed to scan the QR code",
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, listener).show();
    }
    /**
     * Given {@code choices} of {@code Size}s supported by a camera, chooses the first one whose
     * aspect ratio is within 0.1 of the ratio of {@code maxWidth} and {@code maxHeight}.
     *
     * @param choices           The list of sizes that the camera supports for the intended output class
     * @param textureViewWidth  Unused
     * @param textureViewHeight Unused
     * @param maxWidth          Width used for the target aspect ratio
     * @param maxHeight         Height used for the target aspect ratio
     * @param aspectRatio       Unused
     * @return The matching {@code Size}, or the first choice if none matched
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth,
                                          int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        // Collect the supported resolutions whose aspect ratio matches
        List<Size> bigEnough = new ArrayList<Size>();
        // Never filled
        List<Size> notBigEnough = new ArrayList<Size>();
        aspectRatio.getWidth();
        aspectRatio.getHeight();
        // The ratios are taken long side over short side, following the orientation of maxWidth
        // and maxHeight. For 1920x1080 the target is 1.778: a 1280x720 option (1.778) is kept,
        // while a 640x480 option (1.333, off by 0.44) is dropped.
        for (Size option : choices) {
            double ratio = 0.0;
            double compare = 0.0;
            if (maxWidth > maxHeight) {
                ratio = (double) option.getWidth() / option.getHeight();
                compare = (double)maxWidth/maxHeight;
            } else {
                ratio = (double) option.getHeight() / option.getWidth();
                compare = (double)maxHeight/maxWidth;
            }

            if (ratio > 0.0) {
                if (Math.abs(compare - ratio) < 0.1) {
                    bigEnough.add(option);
                }
            } else {
                if (Math.abs(compare - ratio) < 0.1) {
                    bigEnough.add(option);
                }
            }
        }

        // Pick the first matching size, assuming we found any
        if (bigEnough.size() > 0) {
            return bigEnough.get(0);
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            // With no match, the first choice is returned; an empty choices array throws
            // ArrayIndexOutOfBoundsException here.
            return choices[0];
        }
    }


    /**
     * Orders sizes by pixel area using a long product and signum. 1920x1080 (2073600) against
     * 1280x720 (921600) gives 1, and equal areas give 0.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * A missing or outdated Play services install shows the error dialog, but execution still goes
     * on to createCameraSource.
     */
    private void startCameraSource(int width, int height) {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), code, RC_HANDLE_GMS);
            dlg.show();
        }
        createCameraSource(height,width);
    }

    /**
     * Capture is just a rebind of the preview and barcode analysis; before the camera provider
     * arrives this does nothing.
     */
    private void startQRCapture() {

        bindAllCameraUseCases();
    }

    private void createCameraSource(int autoFocus, int useFlash) {

    }


    private void setUpCameraOutputs(int width, int height) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as happens when the request is cancelled, counts as a denial. A
        // grant only logs; capture starts on the next QR button press.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("CommanderLink", "Camera permission granted - initialize the camera source");
            return;
        }

        Log.e("CommanderLink", "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // The OK action does nothing beyond dismissing the dialog; the screen stays on the camera
        // layout.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("Face Tracker sample")
                .setMessage("No Camera Grant")
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Stops the barcode processor and swaps the camera layout back for step 1. It touches both
     * view fields, so it needs the view to have been created first.
     */
    public void cleanUp() {
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        cameraQRLayout.setVisibility(View.GONE);
        step1_setupLayout.setVisibility(View.VISIBLE);
    }

    private int getThemesColor() {
        // Looks up the colorAccent attribute by name in the app's own package, then resolves it
        // against the current theme. With resolveRefs set to true, data holds the final color
        // value.
        int colorId = getContext().getResources().getIdentifier("colorAccent", "attr", getContext().getPackageName());
        TypedValue resId = new TypedValue();
        getContext().getTheme().resolveAttribute(colorId, resId, true);
        return resId.data;
    }
}
