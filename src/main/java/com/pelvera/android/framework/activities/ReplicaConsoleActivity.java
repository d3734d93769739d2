/*
 * Shows replicator diagnostics for the app named by the appname extra: version info, license and
 * server from an ini file, the replicator log, and traffic and queue counters. onCreate wires the
 * views and a ReplicaStatsViewModel, then submits loadReplicaStats to a single-thread scheduled
 * executor. Each run sends the log lines to logAdapter and the counters to the view model, whose
 * observer calls updateStats, and then schedules the next run 7.5 s later. onPause finishes the
 * activity, and onDestroy calls shutdownNow to interrupt the worker; the task checks for that
 * interrupt between its steps.
 */
package com.pelvera.android.framework.activities;

import app.data.ColoredTextAdapter;

import app.task.ViewUtils;

import replica.ReplicaStats;
import replica.ReplicaStatsViewModel;

import app.model.ColoredTextItem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;

import threading.NamedThreadFactory;

import utils.IniFile;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.XoneApplication;

public final class ReplicaConsoleActivity extends AppCompatActivity {
	public String appName;
	public ColoredTextAdapter logAdapter;
	public ReplicaStatsViewModel viewModel;
	/**
	 * Single worker thread for loadReplicaStats, created in onCreate and shut down and cleared in
	 * onDestroy.
	 */
	public ScheduledExecutorService executor;
	
	public TextView licenseView;
	public TextView serverView;
	public TextView queueCountView;
	public TextView rxView;
	public TextView txView;
	
	/**
	 * shutdownNow in onDestroy interrupts the worker, and loadReplicaStats checks this between
	 * steps so that a run ends early.
	 */
	private boolean isTaskInterrupted() {
		return Thread.currentThread().isInterrupted();
	}
	
	public static void openConsoleHelp(Context ctx, View v) {
    	Utils.openHelp(ctx, "ReplicaConsole", null, null);
	}
	
	/**
	 * Ignores a null view, for layouts that lack the license or server field.
	 */
	public static void setTextSafe(TextView view, String msg) {
		if (view==null) return;
		view.setText(msg);
	}
		
	/**
	 * The app version line is always added; the runtime and services lines appear only when those
	 * packages are found. Each line ends with CRLF.
	 */
	public final void showVersionInfo() {
		StringBuilder verInfo = new StringBuilder();
		verInfo.append("App Version: ");
		verInfo.append(((xoneApp) getApplication()).getVersion());		
		verInfo.append("\r\n");
		
		PackageManager pkg = this.getPackageManager();
		
		PackageInfo comp = Utils.getPackageInfoOrNull(pkg, getPackageName());
		PackageInfo live = Utils.getPackageInfoOrNull(pkg, "com.pelvera.live.services");
		
		if (comp!=null) {
			verInfo.append("Acme Runtime: ");
			verInfo.append(comp.versionName);
			verInfo.append("\r\n");
		}
		
		if (live!=null) {
			verInfo.append("Acme Services: ");
			verInfo.append(live.versionName);
			verInfo.append("\r\n");
		}
		
		TextView verInfoView = findViewById(ResIds.replicaVersionInfo);
		
		if (verInfoView!=null) verInfoView.setText(verInfo.toString());
	}
	
	// Loads the replicator log and counters, then reschedules itself
	private void loadReplicaStats() {
		BufferedReader br = null;
		InputStreamReader isr = null;
        FileInputStream fis = null;
        
        // These stay 0 when a preference is absent or the queue query yields no row.
        int queue = 0;
        int tx = 0, rx = 0;
        int stx = 0, srx = 0;
        
		try {				
			Thread.currentThread().setName("ReplicaConsoleDataTask");
			if (isTaskInterrupted()) return;
			
			String logFileName = "log_replicator.log";
			File logFile = new File(getFilesDir(), logFileName);
			
			// Without a log file the log view is left as is; counters and queue still load and the
			// refresh is still rescheduled.
			if (logFile.isFile()) {
			try {
				if (isTaskInterrupted()) return;
				fis = new FileInputStream(logFile);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					isr = new InputStreamReader(fis, "UTF-8");
				} else {
					isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
				}
				br = new BufferedReader(isr);
				
				String tmp;					
				List<ColoredTextItem> log = new ArrayList<>();
				
				long lineNumber = 1;
				
				// Tagged lines are trimmed and stripped of " null" and the tag marker. Every line
				// is numbered, starting at 1.
				while ((tmp = br.readLine())!=null) {
	    			if (tmp.contains("##XONEREPLICATORTAG##")) {
	    				tmp = tmp.trim().replace(" null", "").replace("##XONEREPLICATORTAG##", "");
	    			}
	    			
					if (isTaskInterrupted()) return;
					
					log.add(new ColoredTextItem(lineNumber++, tmp));
					if (isTaskInterrupted()) return;
				}					
				
				// The whole file is reread on every run, and its list replaces the adapter's
				// contents.
				logAdapter.submitListOnUiThread(log);
				
			} finally {
        		Utils.closeQuietly(br, isr, fis);	
			}
			}
			
			if (isTaskInterrupted()) return;
			
			// Lifetime totals and session counts come from the replicator's per-app preferences
			// file.
			SharedPreferences sp = xoneApp.getInstance().getSharedPreferences("com.pelvera.replicator.shared." + appName, Context.MODE_PRIVATE);
			
			tx = sp.getInt("tx", 0);
			rx = sp.getInt("rx", 0);
			
			stx = sp.getInt("txsession", 0);
			srx = sp.getInt("rxsession", 0);
			
			if (isTaskInterrupted()) return;
			
			{
				Recordset r = null;
				
				try {					
					XoneApplication xap = (XoneApplication)xoneApp.getAppData();
					if (xap!=null) {
						// Queue size comes from a new connection; with no app data it stays 0.
						DbConnection cx = xap.GetConnection().GetNewConnection(true);					
						if (isTaskInterrupted()) return;
						
						r = cx.executeQuery("SELECT COUNT(id) AS N FROM master_replica_queue");						
						if (isTaskInterrupted()) return;
						if (r.next()) {
							queue = r.getInt("N");
						}
					}
				} finally {
					if (r!=null) {
						try {
							r.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}							
				}					
			}				
			
			if (isTaskInterrupted()) return;
				
			// Each traffic field shows the session count and then the total: txsession 3 and tx 40
			// give "3 Total: 40".
			ReplicaStats stats = new ReplicaStats(String.valueOf(queue), stx + " Total: " + tx, srx + " Total: " + rx);				
			viewModel.postStats(stats);
			
			// Only a run that reaches its end schedules the next one. An exception is reported
			// through logAdapter.showError and stops the cycle, and so does any early return on
			// interrupt.
			if (executor!=null) {
				ReplicaConsoleActivity self = this;
				executor.schedule(() -> self.loadReplicaStats(), 7500, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			logAdapter.showError(e);
		}  
	}
	
	/**
	 * Called from the view-model observer registered in onCreate; it expects all three counter
	 * views to exist.
	 */
	public final void updateStats(ReplicaStats r) {
		String queue = r.getQueueCount();
		String tx = r.getTx();
		String rx = r.getRx();
		
		queueCountView.setText(queue);
		txView.setText(tx);
		rxView.setText(rx);
	}
	
	/**
	 * Prefers <appName>.ini in the app's files directory and falls back to license.ini under the
	 * app files path. If neither is a file, or the load fails, both views keep their content.
	 */
	public final void loadLicenseInfo() {		
		File ini = null;
		try {
			ini = new File(getApplicationContext().getFilesDir() + "/" + appName + ".ini");
			
			if (!ini.exists() || !ini.isFile()) {
				ini = new File(xoneApp.getInstance().getAppFilesPath() + "/license.ini");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (ini==null || !ini.exists() || !ini.isFile()) return;

		IniFile iniFile = new IniFile();
		if (!iniFile.load(ini)) return;

		String sLicense = iniFile.getValue("License");
		String server = iniFile.getValue("ServerADDR");

		// Without ServerADDR, HostName and HostName2 are combined: "a" and "b" give "a, b", equal
		// names are shown once, and a lone HostName2 is used as it is.
		if (TextUtils.isEmpty(server)) {
			server = iniFile.getValue("HostName");
			String server2 = iniFile.getValue("HostName2");
			
			if (TextUtils.isEmpty(server) && !TextUtils.isEmpty(server2)) server = server2;
			
			if (!TextUtils.isEmpty(server) && !TextUtils.isEmpty(server2)) {
				if (server.compareTo(server2)!=0) {
					server = server + ", " + server2;
				}
			}
		}
		
		setTextSafe(licenseView, sLicense);				
		setTextSafe(serverView, server);
	}

	public void logException(Exception e) {		
		e.printStackTrace();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResLayouts.replicaConsole);
		
		try {
			licenseView = findViewById(ResIds.replicaLicense);
			serverView = findViewById(ResIds.replicaServer);
			queueCountView = findViewById(ResIds.replicaQueueCount);
			rxView = findViewById(ResIds.replicaRx);
			txView = findViewById(ResIds.replicaTx);
			
			RecyclerView logView = findViewById(ResIds.replicaLog);
			ImageButton helpButton = findViewById(ResIds.replicaHelp);
			
			viewModel = new ViewModelProvider(this).get(ReplicaStatsViewModel.class);
			
			viewModel.observeStats(this, (v) -> updateStats(v));
			
			if (helpButton!=null) {
				Context applicationContext = getApplicationContext();
				helpButton.setOnClickListener((v) -> openConsoleHelp(applicationContext, v));
			}
			
			logView.setAdapter((logAdapter = new ColoredTextAdapter(this)));
			ViewUtils.applyTheme(this, xoneApp.getInstance().getAppTheme());
			
			Intent i = this.getIntent();
			appName = i.getStringExtra("appname");
			
			showVersionInfo();
			
			if (TextUtils.isEmpty(appName)) {					
				finish();
				return;
			}					
			
			loadLicenseInfo();
			
			// Reuses an existing executor so that only one refresh thread exists.
			if (executor == null) {						
				executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("ReplicaConsoleExecutor")); 
			}
			
			ReplicaConsoleActivity self = this;
			executor.submit(() -> self.loadReplicaStats());					
		} catch (Exception e) {
			e.printStackTrace();
		}					
	}
	
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
		
			ExecutorService executor = this.executor;
			if (executor!=null) {
				executor.shutdownNow();
				this.executor = null;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
