/*
 * Shows four buttons, each picking one index into the parallel video and audio file-name arrays. A
 * tap logs an analytics event, then plays the pair if both files are already in the app's external
 * files directory; otherwise it asks to download them. On consent it posts the stripped file names
 * and a stored unlock code to a server, enqueues both returned URLs with the system
 * DownloadManager, and shows a non-cancelable dialog whose background thread polls both downloads
 * into two progress bars. A download-complete receiver marks each file done, and once both are
 * done it closes the dialog, offers playback and resets the shared references and flags. The
 * receiver is dropped in onPause and re-registered in onResume, which first re-queries both
 * downloads because completions during the pause are not delivered.
 */
package com.bradarex.china;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class EnergizeFragment extends Fragment {

    /**
     * Completion flags for the current audio/video pair, set by the receiver or by onResume; only
     * when both are true is the progress dialog dismissed, after which both go back to false for
     * the next pair.
     */
    private boolean audioFinished = false;
    private boolean videoFinished = false;
    /**
     * Progress dialog built by ProgressDialog(); onResume treats a non-null, showing dialog as the
     * sign that a download pair is still in progress.
     */
    private AlertDialog downloadDialog;
    /**
     * Index of the last tapped button, kept so openPlayAlert can start the right pair after an
     * asynchronous download finishes.
     */
    private int playIndex = 0;
    /**
     * Parallel arrays: the same index (0 Chi, 1 Beverage, 2 Wine, 3 Water, matching the button
     * handlers) selects the video and the audio of one pair.
     */
    static String videoFiles[] = { "China-Chi.mp4", "China-Beverage.mp4", "China-Wine.mp4", "China-Water.mp4"};
    static String audioFiles[] = { "China-ChiE.wav", "China-BeverageE.wav", "China-WineE.wav", "China-WaterE.wav"};
    /**
     * Audio names at the same indices, only ever deleted by checkFile before a new download of
     * that pair.
     */
    private String oldAudioFiles[] = { "ChinaVitalChiE.wav", "ChinaVitalTeaE.wav", "ChinaVitalWineE.wav", "ChinaVitalWaterE.wav"};
    /**
     * Assigned in DownloadData; CheckDownloadStatus and diagnoseDownloadStatus query through it,
     * so they may only run after at least one download was enqueued.
     */
    private DownloadManager downloadManager;
    private IntentFilter downloadFilter;
    /**
     * Non-null while a download pair is pending; onPause unregisters it and onResume registers it
     * again, and it is set back to null once both files are complete.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * DownloadManager IDs of the current pair; reset to -1 after both complete, and the receiver
     * ignores every broadcast while either is -1.
     */
    private long audioDownloadReference;
    private long videoDownloadReference;
    public int numOfTasks = 0;
    /**
     * Written only by the permission callback: true if any permission was granted, then forced to
     * false if any was denied.
     */
    public Boolean hasPermissions = false;
    /**
     * Spinner shown while the download-URL request is in flight; both the success and the failure
     * handler dismiss it.
     */
    private ProgressDialog progress;

    public EnergizeFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, starts the Dexter permission check, wires the four buttons to checkFile
     * with their index, and creates the ACTION_DOWNLOAD_COMPLETE filter that every later
     * registerReceiver call needs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_energize, container, false);

        // Check for permissions.
        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    // Granted responses are applied before denied ones, so a denial always wins.
                    // Example: CAMERA denied, both storage permissions granted gives true then
                    // false; all three granted leaves the denied list empty and the result true.
                    // One dialog is shown for each permanently denied permission.
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
                            hasPermissions = true;
                        }

                        // check for permanent denial of any permission
                        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                            hasPermissions = false;
                            if (response.isPermanentlyDenied()) {
                                showPermissionDenied(response.getPermissionName());
                            }
                        }
                    }

                    // Called by Dexter when the system wants a rationale; the request waits until
                    // the user answers this dialog.
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                        // Explanation dialog here
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(getActivity().getString(R.string.flashlight_storage_permission_required));
                        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                        alertDialogBuilder.setMessage(getActivity().getString(R.string.permission_long_description));
                        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Lets Dexter go on to the system permission prompt.
                                token.continuePermissionRequest();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends the request, which then reports the permissions as denied.
                                token.cancelPermissionRequest();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }).check();

        // Log the tapped vital and check its files.
        ImageButton chiButton = view.findViewById(R.id.vital_chi);
        // Each handler logs a "Feature Used" event through Crashlytics Answers with its own Type
        // value, then checks the files at its fixed index.
        chiButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Answers.getInstance().logCustom(new CustomEvent("Feature Used")
                        .putCustomAttribute("Type", "Chi"));

                checkFile(0);
            }
        });

        // Log the tapped vital and check its files.
        ImageButton beverageButton = view.findViewById(R.id.vital_beverage);
        beverageButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Answers.getInstance().logCustom(new CustomEvent("Feature Used")
                        .putCustomAttribute("Type", "Beverage"));

                checkFile(1);
            }
        });

        // Log the tapped vital and check its files.
        ImageButton wineButton = view.findViewById(R.id.vital_wine);
        wineButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Answers.getInstance().logCustom(new CustomEvent("Feature Used")
                        .putCustomAttribute("Type", "Wine"));

                checkFile(2);
            }
        });

        // Log the tapped vital and check its files.
        ImageButton waterButton = view.findViewById(R.id.vital_water);
        waterButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                Answers.getInstance().logCustom(new CustomEvent("Feature Used")
                        .putCustomAttribute("Type", "Water"));

                checkFile(3);
            }
        });

        // Notification filter for download manager.
        downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        return view;
    }

    /**
     * Unregistering here means download-complete broadcasts sent while the fragment is paused are
     * lost; onResume makes up for that by querying the downloads directly.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Null when no download is pending or the pair already finished, in which case there is
        // nothing registered to remove.
        if (downloadReceiver != null) {
            getContext().unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Runs the same per-file logic as the receiver, but as a direct query, for the case where a
     * download ended while the fragment was paused. The check is skipped unless the progress
     * dialog is showing and at least one file is still unfinished.
     */
    @Override
    public void onResume() {
        super.onResume();

        // On start diagnose downloads.
        if (downloadDialog != null && downloadDialog.isShowing() && (!audioFinished || !videoFinished)) {

            // Diagnose download.
            if (CheckDownloadStatus(audioDownloadReference)) {
                audioFinished = true;
            } else {
                // Not yet successful: show its current status text, or close the dialog with an
                // error alert if it failed.
                TextView progress1Text = downloadDialog.findViewById(R.id.progressStatusText1);
                diagnoseDownloadStatus(audioDownloadReference, progress1Text);
            }

            // Diagnose download.
            if (CheckDownloadStatus(videoDownloadReference)) {
                videoFinished = true;
            } else {
                TextView progress2Text = downloadDialog.findViewById(R.id.progressStatusText2);
                diagnoseDownloadStatus(videoDownloadReference, progress2Text);
            }

            // Both done: close the progress dialog, offer playback and clear the pair state. The
            // receiver is set to null without unregistering, because onPause already removed it.
            if (audioFinished && videoFinished) {
                downloadDialog.dismiss();
                openPlayAlert();

                // Reset the download state.
                audioFinished = false;
                videoFinished = false;
                // -1 makes any late broadcast for the old IDs fail the receiver's guard.
                audioDownloadReference = -1;
                videoDownloadReference = -1;
                downloadReceiver = null;
            }
        }

        // Still waiting on at least one file, so listen for completion broadcasts again.
        if (downloadReceiver != null) {
            getContext().registerReceiver(downloadReceiver, downloadFilter);
        }
    }


    // Check if all files exist.
    private void checkFile(final Integer index) {

        // Stored before any branch so both direct playback and the later play alert use this
        // index.
        playIndex = index;

        // Check download
        File audioFile = new File(getActivity().getExternalFilesDir(null), audioFiles[index]);
        File videoFile = new File(getActivity().getExternalFilesDir(null), videoFiles[index]);
        File oldAudioFile = new File(getActivity().getExternalFilesDir(null), oldAudioFiles[index]);

        // Both files of the pair must exist to play; if either is missing the whole pair is
        // downloaded again.
        if (!audioFile.exists() || !videoFile.exists()) {

            // Any file of the pair that does exist, plus the older-named audio at the same index,
            // is removed so the new downloads start from an empty destination.
            if (audioFile.exists()) audioFile.delete();
            if (oldAudioFile.exists()) oldAudioFile.delete();
            if (videoFile.exists()) videoFile.delete();

            // Start the download process.
            openDownloadConfirm(videoFiles[playIndex], audioFiles[playIndex]);

        } else {
            // Both files are present, so playback starts at once with no network access.
            playVideo(playIndex);
        }
    }

    /**
     * Play the video.
     */
    private void playVideo(Integer index) {

        // Starts PlayActivity with only the index, the position shared by videoFiles and
        // audioFiles.
        Intent intent = new Intent(getActivity(), PlayActivity.class);

        // Setup the intent.
        Bundle b = new Bundle();
        // The same index is stored under both keys because the pair is always selected together.
        b.putInt("videofile", index);
        b.putInt("audiofile", index);

        // Pass in the video and audio index.
        intent.putExtras(b);
        getActivity().startActivity(intent);
    }


    /*
     * Confirms download from user.
     */
    private void openDownloadConfirm(String filenameVideo, String filenameAudio) {
        // Asks before downloading; only the positive button does any work, starting the whole
        // request–enqueue–poll chain.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(getString(R.string.download_required));
        alertDialogBuilder.setMessage(getString(R.string.download_explanation));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                numOfTasks = 0;
                // Make post request for the download URL.
                RequestParams params = new RequestParams();
                // Stored unlock code, sent as an empty string if none was ever saved.
                String unlockCode = getActivity().getSharedPreferences("BradaRex", Context.MODE_PRIVATE).getString("unlock_code", "");
                params.put("unlock_code", unlockCode);
                // The server gets names without the extension: "China-ChiE.wav" becomes
                // "China-ChiE" and "China-Chi.mp4" becomes "China-Chi".
                params.put("fileAudio", filenameAudio.substring(0,filenameAudio.lastIndexOf(".")));
                params.put("fileVideo", filenameVideo.substring(0,filenameVideo.lastIndexOf(".")));
                params.put("UDID", "android");

                // UI/UX pop up
                progress = new ProgressDialog(getActivity());
                progress.setMessage(getActivity().getString(R.string.registering_harmonics));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                // The spinner cannot be dismissed by the user; only the response handlers close
                // it.
                progress.setCancelable(false);
                progress.show();

                // The actual HTTP request.
                HttpRequest httpRequest = new HttpRequest();
                // Posts to the "/downloadcode" path of the second entry in Config.API_URL; the
                // JSON reply arrives in one of the two handlers below.
                httpRequest.post(Config.API_URL[1] + "/downloadcode", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Dismissed first, so the spinner closes whatever the response contains.
                        progress.dismiss();
                        try {
                            // The reply must hold a boolean "success"; when true, "data" must
                            // carry the "fileAudio" and "fileVideo" URLs.
                            Boolean success = response.getBoolean("success");

                            if (success) {

                                final Uri downloadAudioURL = Uri.parse(response.getJSONObject("data").getString("fileAudio"));
                                final Uri downloadVideoURL = Uri.parse(response.getJSONObject("data").getString("fileVideo"));

                                // Download the data from the server.
                                audioDownloadReference = DownloadData(downloadAudioURL, filenameAudio);
                                // Both references are stored before the receiver is built and
                                // registered, so a completion broadcast can be matched to its
                                // file.
                                videoDownloadReference = DownloadData(downloadVideoURL, filenameVideo);

                                // BroadcastReceiver when file is downloaded.
                                downloadReceiver = new BroadcastReceiver() {
                                    // Handles download-complete broadcasts. A matching ID is
                                    // checked again through CheckDownloadStatus, because such a
                                    // broadcast is also sent for a failed download.
                                    @Override
                                    public void onReceive(Context context, Intent intent) {

                                        //check if the broadcast message is for our Enqueued download
                                        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                                        // Skips broadcasts with no ID and any broadcast that
                                        // arrives after the pair was reset.
                                        if (referenceId != -1 && audioDownloadReference != -1  && videoDownloadReference != -1) {

                                            // Only one of the two IDs can match a single
                                            // broadcast; the separate checks just route it to the
                                            // right row of the dialog.
                                            if (referenceId == audioDownloadReference) {
                                                if (CheckDownloadStatus(audioDownloadReference)) {
                                                    ((TextView)downloadDialog.findViewById(R.id.progressText1)).setText(R.string.progress1_complete_text);
                                                    audioFinished = true;
                                                } else {
                                                    TextView progress1Text = downloadDialog.findViewById(R.id.progressStatusText1);
                                                    diagnoseDownloadStatus(audioDownloadReference, progress1Text);
                                                }
                                            }

                                            if (referenceId == videoDownloadReference) {
                                                if (CheckDownloadStatus(videoDownloadReference)) {
                                                    ((TextView)downloadDialog.findViewById(R.id.progressText2)).setText(R.string.progress2_complete_text);
                                                    videoFinished = true;
                                                } else {
                                                    TextView progress2Text = downloadDialog.findViewById(R.id.progressStatusText2);
                                                    diagnoseDownloadStatus(videoDownloadReference, progress2Text);
                                                }
                                            }

                                            // The last of the two completions, from either file,
                                            // finishes the pair.
                                            if (audioFinished && videoFinished) {
                                                downloadDialog.dismiss();
                                                openPlayAlert();

                                                // Reset the download state.
                                                audioFinished = false;
                                                videoFinished = false;
                                                audioDownloadReference = -1;
                                                videoDownloadReference = -1;
                                                // The receiver removes itself and is nulled, so
                                                // neither onPause nor onResume touches it again.
                                                getContext().unregisterReceiver(downloadReceiver);
                                                downloadReceiver = null;
                                            }
                                        }
                                    }
                                };

                                // register the new BroadcastReceiver
                                getContext().registerReceiver(downloadReceiver, downloadFilter);

                                // Progress dialog for both download events.
                                ProgressDialog(audioDownloadReference, videoDownloadReference);

                            } else {
                                // Server reported no success: show the generic download error,
                                // with no download started.
                                openAlert(false, getString(R.string.download_error));
                            }

                        } catch(Exception e) {
                            // Any missing key or bad value in the reply lands here, since the
                            // whole parse runs inside this try.
                            openAlert(false, getString(R.string.download_error));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Request failed or got a non-success HTTP status: close the spinner and
                        // report no connection.
                        progress.dismiss();
                        openAlert(false, getString(R.string.no_connection));
                    }
                });

            }
        });

        // Cancel only closes the dialog; no request is made and the files stay missing.
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /*
     * Enqueues a download into the app's external files directory.
     */
    private long DownloadData (Uri uri, String filename) {

        // Create request for android download manager
        downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // The system DownloadManager carries out the transfer; the title and description appear in
        // its notification.
        DownloadManager.Request request = new DownloadManager.Request(uri);

        //Setting title of request
        request.setTitle(getActivity().getString(R.string.vital_app_downloads));

        //Setting description of request
        request.setDescription(getActivity().getString(R.string.harmonics_optimize_download));

        // Writes into the same external files directory and under the same name that checkFile
        // later looks for.
        request.setDestinationInExternalFilesDir(getContext(), null, filename);

        //Enqueue download and return its ID
        return downloadManager.enqueue(request);
    }

    /*
     * Dialog to show the progress of the download.
     */
    private void ProgressDialog(final long primaryRefId, final long secondaryRefId) {

        // Builds the two-bar progress dialog and starts a background thread that polls both
        // download IDs until neither is still in progress.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable, so it closes only on completion, in onResume, or on a failed download in
        // analyzeStatusReason.
        builder.setCancelable(false);

        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        builder.setView(dialogLayout);

        // Assigned to the field before the thread starts, so the receiver, onResume and
        // analyzeStatusReason all reach this dialog.
        downloadDialog = builder.create();

        final ProgressBar progressBar1 = dialogLayout.findViewById(R.id.progress1);
        final ProgressBar progressBar2 = dialogLayout.findViewById(R.id.progress2);

        final TextView progressText1 = dialogLayout.findViewById(R.id.progressStatusText1);
        final TextView progressText2 = dialogLayout.findViewById(R.id.progressStatusText2);

        progressBar1.setProgress(0);
        progressBar2.setProgress(0);

        // Polling runs off the UI thread because each pass runs two DownloadManager queries; all
        // view updates go through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean downloading1 = true;
                boolean downloading2 = true;

                Cursor cursor1;
                Cursor cursor2;

                int status = 0;
                int reason = 0;

                DownloadManager downloadManager = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);

                // Ends only after each ID has reached success or failure, or has no row any more.
                while (downloading1 || downloading2) {

                    DownloadManager.Query q = new DownloadManager.Query();

                    // Reset on every pass; with total 1 and downloaded 0, an ID that was not
                    // queried gives a percentage of 0.
                    int bytes_downloaded = 0;
                    // The total starts at 1 for when no cursor row is found; a total of 0 is not
                    // divided by. The percentage is then 0 and that bar is left untouched.
                    int bytes_total = 1;

                    if (downloading1) {

                        // Check download status
                        q.setFilterById(primaryRefId);

                        cursor1 = downloadManager.query(q);

                        // The first row is the only one, since the query filters on a single ID.
                        if (cursor1 != null && cursor1.moveToFirst()) {

                            status = cursor1.getInt(cursor1.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            reason = cursor1.getInt(cursor1.getColumnIndex(DownloadManager.COLUMN_REASON));

                            bytes_downloaded = cursor1.getInt(cursor1.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            bytes_total = cursor1.getInt(cursor1.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            // A failed download is polled no more; its alert is shown once.
                            if(status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED){
                                downloading1 = false;
                            }

                            cursor1.close();
                        } else if (cursor1 != null) {
                            // No row: the download was removed, so it is polled no more.
                            downloading1 = false;
                            cursor1.close();
                        }
                    }

                    // Multiplying by 100L keeps the math in long: 30,000,000 of 120,000,000 bytes
                    // gives 3,000,000,000 / 120,000,000 = 25, where int math would overflow. While
                    // the total is still -1 (size unknown), the result is 0 or negative, so that
                    // bar is skipped.
                    final int dl_progress1 = bytes_total == 0 ? 0 : (int)((bytes_downloaded * 100L)/bytes_total);
                    // status and reason live outside the loop, so once the first ID stops being
                    // polled they still hold the previous pass's second-ID values; that is
                    // harmless because dl_progress1 is then 0 and they are never used.
                    final int status1 = status;
                    final int reason1 = reason;

                    // Reset so the second ID's percentage is computed from its own row only.
                    bytes_downloaded = 0;
                    bytes_total = 1;

                    if (downloading2) {

                        // Check download status
                        q.setFilterById(secondaryRefId);

                        cursor2 = downloadManager.query(q);

                        if (cursor2 != null && cursor2.moveToFirst()) {

                            status = cursor2.getInt(cursor2.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            reason = cursor2.getInt(cursor2.getColumnIndex(DownloadManager.COLUMN_REASON));

                            bytes_downloaded = cursor2.getInt(cursor2.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            bytes_total = cursor2.getInt(cursor2.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            // A failed download is polled no more; its alert is shown once.
                            if(status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED){
                                downloading2 = false;
                            }

                            cursor2.close();
                        } else if (cursor2 != null) {
                            // No row: the download was removed, so it is polled no more.
                            downloading2 = false;
                            cursor2.close();
                        }
                    }

                    // If the second ID is no longer polled, these hold the first ID's values from
                    // this pass, but dl_progress2 is then 0 and they go unused.
                    final int status2 = status;
                    final int reason2 = reason;
                    final int dl_progress2 = bytes_total == 0 ? 0 : (int)((bytes_downloaded * 100L)/bytes_total);

                    // Skips the UI update when the fragment is detached or neither download has
                    // made progress; the loop keeps polling either way.
                    if (getActivity() != null && (dl_progress1 > 0 || dl_progress2 > 0)) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A bar and its text are updated only for a positive percentage,
                                // so a stopped or unstarted download leaves its row as it was.
                                if (dl_progress1 > 0) {
                                    analyzeStatusReason(status1, reason1, progressText1);

                                    progressBar1.setProgress(dl_progress1);
                                }
                                if (dl_progress2 > 0) {
                                    analyzeStatusReason(status2, reason2, progressText2);

                                    progressBar2.setProgress(dl_progress2);
                                }
                            }
                        });
                    }
                }
            }
        }).start();

        // Shown after the thread starts; the first updates can only land on the UI thread once
        // this call has returned.
        downloadDialog.show();
    }

    /*
     * Check status of download.
     */
    private Boolean CheckDownloadStatus(long referenceId) {

        // True only when the ID's row exists and reports STATUS_SUCCESSFUL; an unknown ID, a
        // missing row or any other status gives false.
        Boolean downloadStatus = false;
        DownloadManager.Query DownloadQuery = new DownloadManager.Query();
        DownloadQuery.setFilterById(referenceId);

        // Uses the downloadManager field, which is set only in DownloadData.
        Cursor cursor = downloadManager.query(DownloadQuery);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                downloadStatus = true;
            }
        }
        // Closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }

        return downloadStatus;
    }

    /*
     * used to decode download progress for errors
     */
    private void analyzeStatusReason(int status, int reason, TextView progressText) {

        // Turns a DownloadManager status and reason into text for the given row. A failure is the
        // only case that also closes the progress dialog and shows an error alert.
        String statusText = "";
        String reasonText = "";

        switch(status) {
            case DownloadManager.STATUS_FAILED:
                statusText = getActivity().getString(R.string.download_failed);

                // A reason not listed here leaves reasonText empty, so the alert then shows just
                // the status and ": ".
                switch(reason){
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        reasonText = getActivity().getString(R.string.cannot_resume);
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        reasonText = getActivity().getString(R.string.device_not_found);
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        reasonText = getActivity().getString(R.string.file_already_exists);
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        reasonText = getActivity().getString(R.string.file_error);
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        reasonText = getActivity().getString(R.string.download_error);
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        reasonText = getActivity().getString(R.string.insufficient_space);
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        reasonText = getActivity().getString(R.string.download_error_too_many_redirects);
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        reasonText = getActivity().getString(R.string.download_error_invalid_http_code);
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        reasonText = getActivity().getString(R.string.download_error_unknown);
                        break;
                }
                // Close the dialog and show the error.
                downloadDialog.dismiss();

                // The progress dialog is gone at this point, so the user sees only this alert and
                // must tap a button again to retry.
                openAlert(false, statusText + ": " + reasonText + "\n\n " +
                        getActivity().getString(R.string.please_try_again_stable_connection));

                break;
            // Paused downloads stay in the dialog, shown as "status - reason"; PAUSED_UNKNOWN
            // gives an empty reason.
            case DownloadManager.STATUS_PAUSED:
                statusText = getActivity().getString(R.string.download_paused);

                switch(reason){
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        reasonText = getActivity().getString(R.string.waiting_wifi);
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        reasonText = getActivity().getString(R.string.waiting_network);
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        reasonText = getActivity().getString(R.string.waiting_retry);
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        reasonText = "";
                        break;
                }

                progressText.setText(statusText + " - " + reasonText);

                break;
            case DownloadManager.STATUS_PENDING:
                statusText = getActivity().getString(R.string.download_pending);

                progressText.setText(statusText);
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = getActivity().getString(R.string.download_active);

                progressText.setText(statusText);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = getActivity().getString(R.string.download_complete);

                progressText.setText(statusText);
                break;
            // Any other status value leaves the row text unchanged.
            default:
                break;
        }
    }



    /*
     * used to decode download progress for errors
     */
    private void diagnoseDownloadStatus(long referenceId, TextView progressText) {

        // Reads one download's status and reason on the calling thread and hands them to
        // analyzeStatusReason; it relies on the downloadManager field set in DownloadData.
        DownloadManager.Query DownloadQuery = new DownloadManager.Query();
        DownloadQuery.setFilterById(referenceId);
        Cursor cursor = downloadManager.query(DownloadQuery);
        // No row for the ID means nothing is shown, and only the cursor is closed.
        if (cursor != null && cursor.moveToFirst()) {

            int columnIndexStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndexStatus);
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);

            analyzeStatusReason(status, reason, progressText);
        }

        //close the cursor
        if (cursor != null) {
            cursor.close();
        }
    }


    /*
     * Opens alert offering to play once downloads are complete.
     */
    private void openPlayAlert() {

        // Shown once both files have finished; OK plays the pair at playIndex and Cancel leaves
        // the files in place for the next tap.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getString(R.string.downloads_completed));
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setMessage(getActivity().getString(R.string.vitalize_now));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Play the video.
                playVideo(playIndex);
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Close the dialog.
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*
     * Opens the generic alerts used by the app.
     */
    private void openAlert(Boolean status, String message) {

        // Single-button alert whose title depends on status; every call here passes false, so the
        // error title is used.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(status ? getString(R.string.success) : getString(R.string.error));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*
     * show long description when permission is denied.
     */
    private void showPermissionDenied(String name) {
        // Shown for each permanently denied permission, where the system prompt can no longer
        // appear; OK opens this app's settings page. The name argument is not shown to the user.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(getActivity().getString(R.string.app_permissions_required));
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setMessage(getActivity().getString(R.string.permission_short_description));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Permission denied by user, send him to settings.
                goToSettings(getActivity());
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /*
     * sendUserToSettings
     */
    private void goToSettings(Activity context) {
        // Does nothing when the fragment has no activity.
        if (context != null) {
            Intent i = new Intent();
            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The "package:" URI selects this app's own details page in system settings.
            i.setData(Uri.parse("package:" + context.getPackageName()));
            // The settings page opens as its own task, stays out of history and is excluded from
            // the recents list.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(i);
        }
    }
}
