/*
 * Speaks a reminder title aloud as a scheduled job. onStartJob creates a TextToSpeech engine, and
 * its init callback speaks the "title" extra. The progress listener stops the engine, shuts it
 * down and reports the job finished when the utterance ends or fails. If the system stops the job
 * first, onStopJob releases the engine.
 */
package org.telbenor.wearreminder2;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

public class JobScheduleServiceTextToSpeech extends JobService {
    boolean ttsSuccess = false;
    TextToSpeech tts;
    @Override
    public boolean onStartJob(final JobParameters params) {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS)
                {
                    ttsSuccess = true;
                    String title = params.getExtras().getString("title");
                    // The title also serves as the utterance id, which ties the progress callbacks
                    // below to this utterance.
                    tts.speak(title, TextToSpeech.QUEUE_FLUSH, null, title);
                }
                else {
                    tts.shutdown();
                    // If the engine fails to start, it is released and the job ends without a
                    // retry.
                    jobFinished(params, false);
                }
            }
        });

        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onDone(String s) {
                tts.stop();
                tts.shutdown();
                jobFinished(params, false);
            }

            @Override
            public void onError(String s) {
                Log.d("WR2", "Text to speech error");
                // A failed utterance releases the engine and ends the job the same way.
                onDone(s);
            }
        });
        // Returning true tells the scheduler the work goes on until jobFinished is called once
        // speech ends or fails.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Returning false tells the scheduler not to retry the job after it is stopped.
        return false;
    }
}
