/*
 * Wraps TextToSpeech with lazy creation. The first speak stores its text and builds the engine,
 * and onInit speaks the stored text once the engine reports success. On failure, onInit releases
 * the engine so the next speak builds a new one. speakNow talks only when ready, and if speech is
 * already playing it stops it instead of queueing. shutdown releases the engine, and a later speak
 * creates a new one.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

public class TtsSpeaker implements TextToSpeech.OnInitListener {
    private Context context;
    private TextToSpeech tts=null;
    private boolean ready=false;
    private String pendingText="";
    private Handler speechHandler;
    private HandlerThread speechThread;

    public TtsSpeaker(Context context){
        this.context=context;
         speechThread = new HandlerThread("speechThread");
        speechThread.start();
        speechHandler = new Handler(speechThread.getLooper());
    }

    private void applyPitch(float p){
        if(tts!=null)tts.setPitch(p);
    }
    private void applySpeechRate(float r){
        if(tts!=null)tts.setSpeechRate(r);
    }
    private void setProgressListener(){
        // The progress listener needs API 15 or later; it is re-registered after each speak, and
        // its callbacks only log.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int ret=tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d("debug", "progress on Start " + utteranceId);

                }
                @Override
                public void    onDone(String utteranceId){
                    Log.d("debug", "progress on Done " + utteranceId);

                }
                @Override
                public void    onError(String utteranceId){
                    Log.d("debug", "progress on Error " + utteranceId);

                }
            });
            if(ret!=TextToSpeech.SUCCESS){
                Log.e("debug","failed to add utterance progress listener");
            }
        }else{
            Log.e("debug", "Build VERSION is less than API 15");
        }
    }

    /**
     * While the engine is still being built, each new call with tts set goes to speakNow, which
     * returns until ready.
     */
    public void speak(String text){
        if(tts!=null){
            speakNow(text);
        }else{
            pendingText=text;
            tts=new TextToSpeech(context, this);
        }
    }
    public boolean isSpeaking() {
        if(tts!=null)return tts.isSpeaking();
        else return false;
    }


    public void shutdown(){
        if(tts!=null){
            tts.stop();
            tts.shutdown();
            tts=null;
        }
    }

    public void speakNow(final String text){
        // Text arriving before a successful onInit is dropped here; speak covers the first call by
        // saving it in pendingText.
        if (!ready || text.length()<=0) return;

        // A call made while speaking only stops playback, so a second call acts as a stop.
        if(tts.isSpeaking()){
            tts.stop();
        }else{
            // Rate and pitch are reset to 1.0 before each utterance.
            applySpeechRate(1.0f);
            applyPitch(1.0f);

            // Every utterance uses the same id, so the progress callbacks cannot tell utterances
            // apart.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "messageID");
            setProgressListener();

        }
    }


    public void stopSpeaking(){
        if(tts!=null){
            tts.stop();
        }
    }


    @Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS){
            Log.d("debug", "initialized");
            ready=true;
            if(!pendingText.equals("")){
                speakNow(pendingText);
            }
        }else{
            Log.e("debug", "failed to initialize");
            ready=false;
            // The failed engine is released and nulled, so the next speak builds a fresh one.
            if(tts!=null){
                tts.shutdown();
                tts=null;
            }
        }
        // The text is cleared in both outcomes, so it is spoken at most once.
        pendingText="";
    }

}
