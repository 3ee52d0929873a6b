/*
 * Speaks text with the platform TextToSpeech engine, one utterance at a time. init creates the
 * engine, and only when it reports success does it register the progress listener. Callers call
 * speak directly or add texts to the public queue; each onDone or onError polls the next text and
 * speaks it, so the queue drains one item after another. speeking is true from a speak call until
 * a callback finds the queue empty, and isSpeeking exposes it. unInit stops and releases the
 * engine.
 */
package com.oblenix.base.manager;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.oblenix.base.BaseApplication;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TtsManager {
    private static volatile TtsManager instance;
    private TextToSpeech textToSpeech;
    private final String TAG = "语音播报";
    /**
     * Written by speak and by the progress callbacks and read through isSpeeking, so it is
     * volatile.
     */
    private volatile boolean speeking = false;
    private boolean isSpeekReady = false;
    /**
     * ConcurrentLinkedQueue lets callers add texts while callbacks poll; texts leave it only
     * through the callbacks or through speak when it is given empty text.
     */
    public Queue<String> queue = new ConcurrentLinkedQueue<>();


    public static TtsManager getInstance() {
        if (instance == null) {
            synchronized (TtsManager.class) {
                if (instance == null) {
                    instance = new TtsManager();
                }
            }
        }
        return instance;
    }

    public void init() {
        textToSpeech = new TextToSpeech(BaseApplication.getMainApp(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d(TAG, "onInit = " + status);
                // On failure no listener is registered, so queued texts are never drained by
                // callbacks.
                if (status == TextToSpeech.SUCCESS) {
                    isSpeekReady = true;
                    textToSpeech.setSpeechRate(1.0f);
                    //监听语音播放完之后。。等等
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        //语音开始
                        @Override
                        public void onStart(String s) {
                            Log.d(TAG, "setOnUtteranceProgressListener onStart = " + s);
                            speeking = true;
                        }

                        //语音结束
                        @Override
                        public void onDone(String s) {
                            Log.d(TAG, "setOnUtteranceProgressListener onDone = " + s);
                            // Polls the next queued text. An empty entry is skipped by speak,
                            // which then plays the one after it.
                            if (queue != null && queue.size() > 0) {
                                String task = queue.poll();
                                speak(task);
                            } else {
                                speeking = false;
                            }
                        }

                        //語音錯誤
                        @Override
                        public void onError(String s) {
                            Log.d(TAG, "setOnUtteranceProgressListener onError = " + s);
                            if (queue != null && queue.size() > 0) {
                                String task = queue.poll();
                                speak(task);
                            } else {
                                speeking = false;
                            }
                        }
                    });
                } else {
                    isSpeekReady = true;
                }
            }
        });
    }

    public boolean isSpeeking() {
        return speeking;
    }

    public void speak(String words) {
        // Empty or null text moves straight to the next queued text, recursively, and drops
        // speeking to false once the queue is empty.
        if (TextUtils.isEmpty(words)) {
            //说明这句话语报废了，因为文本为空的话回调中不会有任何回应，故会卡住
            if (queue.size() > 0) {
                speak(queue.poll());
                return;
            }
            speeking = false;
            return;
        }
        speeking = true;

        //设置 utteranceId，播放进度回调才会触发
        HashMap<String, String> map = new HashMap<String, String>();
        // Every utterance shares one id, which the listener only logs; QUEUE_FLUSH drops anything
        // still playing, so a direct speak call while busy cuts off the current utterance.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UTTERANCE_ID");
        textToSpeech.speak(words, TextToSpeech.QUEUE_FLUSH, map);
    }


    public void unInit() {
        if (textToSpeech != null) {
            // The field is nulled after shutdown, so init must run again before speak is used.
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

}
