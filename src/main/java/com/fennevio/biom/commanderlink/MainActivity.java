/*
 * Chooses the first screen from the saved FinishSetup flag, then lets engine events swap it:
 * LoadHomeStatusScreen shows the status screen, OperationBeforeResetIP the setup screen, and
 * CommandListChanged redraws the command list. The three subscribers are registered in onCreate
 * and removed in onDestroy against the long-lived engine. The engine delivers on the main thread,
 * so each handler may touch views and fragments directly.
 */
package com.fennevio.biom.commanderlink;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennevio.biom.commanderlink.screen.CommandListAdapter;
import com.fennevio.biom.commanderlink.screen.HomeSetupFragment;
import com.fennevio.biom.commanderlink.screen.HomeStatusFragment;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.EventSubscriber;
import com.fennevio.biom.commanderlink.service.EventType;

/**
 * The launcher: the setup screen until setup is finished, then the status screen, above the list
 * of received commands.
 */
public class MainActivity extends AppCompatActivity implements HomeSetupFragment.OnFragmentInteractionListener,
        HomeStatusFragment.OnFragmentInteractionListener {

    private CentralDataEngine mEngine;
    private CommandListAdapter mCommandListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mEngine = CentralDataEngine.getEngine();

        RecyclerView commandList = findViewById(R.id.commandList);
        commandList.setLayoutManager(new LinearLayoutManager(this));
        mCommandListAdapter = new CommandListAdapter();
        commandList.setAdapter(mCommandListAdapter);

        // On recreation the fragment manager restores the previous screen itself, so a new one is
        // only chosen on a fresh start; a missing FinishSetup value, or any value other than
        // "true", opens setup.
        if (savedInstanceState == null) {
            boolean finishSetup = CommanderApplication.getInstance().getSaveString("FinishSetup").equalsIgnoreCase("true");
            showFragment(finishSetup ? new HomeStatusFragment() : new HomeSetupFragment());
        }
        // The engine is a singleton that outlives this activity; each subscriber here is removed
        // again in onDestroy so the engine stops calling into a destroyed activity.
        mEngine.registerSubcriber(EventType.LoadHomeStatusScreen, m_loadStatusScreen);
        mEngine.registerSubcriber(EventType.OperationBeforeResetIP, m_loadSetupScreen);
        mEngine.registerSubcriber(EventType.CommandListChanged, m_commandListChanged);
    }

    @Override
    protected void onDestroy() {
        mEngine.unregisterSubcriber(EventType.LoadHomeStatusScreen, m_loadStatusScreen);
        mEngine.unregisterSubcriber(EventType.OperationBeforeResetIP, m_loadSetupScreen);
        mEngine.unregisterSubcriber(EventType.CommandListChanged, m_commandListChanged);
        super.onDestroy();
    }

    private void showFragment(Fragment fragment) {
        // Committing after the state is saved would throw IllegalStateException; here the switch
        // is dropped instead, so an event that arrives while the activity is in the background
        // changes nothing.
        if (!getSupportFragmentManager().isStateSaved()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }

    EventSubscriber m_loadStatusScreen = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            showFragment(new HomeStatusFragment());
        }
    };

    EventSubscriber m_loadSetupScreen = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            showFragment(new HomeSetupFragment());
        }
    };

    EventSubscriber m_commandListChanged = new EventSubscriber() {
        @Override
        public void subscribe(Message message) {
            mCommandListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
