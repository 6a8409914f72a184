/*
 * Handles messages for the RTSP_AV_Playback activity, reading and changing its fields directly.
 * Message codes drive the recording status icon, several toasts, the start of the stream and
 * status-query tasks on new threads, and the advance of a step sequence through stepRunner. Each
 * message, handled or not, is passed on to Handler.handleMessage afterwards.
 */
package com.gallazo.w_dvp2p_hd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class PlaybackHandler extends Handler {
    final RTSP_AV_Playback playback;

    PlaybackHandler(RTSP_AV_Playback playback) {
        this.playback = playback;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Acts only when curStep is 194, and every path returns it to 192. Checks run in
            // order: no SD card shows the nosd icon, otherwise no space shows cardfull, otherwise
            // the recording state picks the icons. notifyRecordState lets the matching toast show
            // only once.
            case 244:
                Log.d(this.playback.tag, "MSG_REFRESH_ICON, m_curStep = " + this.playback.curStep + ", m_bRecording = " + Boolean.toString(this.playback.recording));
                if (this.playback.curStep == 194) {
                    this.playback.statusIcon.setVisibility(View.VISIBLE);
                    if (this.playback.noSdCard) {
                        this.playback.statusIcon.setImageResource(R.drawable.nosd);
                        if (!this.playback.blinking) {
                            this.playback.blinking = true;
                            this.playback.blinkAnimation.start();
                        }
                        this.playback.curStep = 192;
                        break;
                    } else {
                        // Because blinking is cleared right before the next check, the blink
                        // animation is cancelled and then started again whenever the card is full
                        // or recording is on.
                        this.playback.blinking = false;
                        this.playback.blinkAnimation.cancel();
                        if (this.playback.noSpace) {
                            this.playback.statusIcon.setImageResource(R.drawable.cardfull);
                            if (!this.playback.blinking) {
                                this.playback.blinking = true;
                                this.playback.blinkAnimation.start();
                            }
                            this.playback.curStep = 192;
                            break;
                        } else {
                            this.playback.blinking = false;
                            this.playback.blinkAnimation.cancel();
                            // Recording shows stop_rec on the button and a blinking on_rec status
                            // icon; otherwise the button shows rec and the status icon is hidden
                            // with its image cleared.
                            if (this.playback.recording) {
                                if (this.playback.notifyRecordState) {
                                    Toast.makeText(this.playback.getApplicationContext(), "Webcam is recording now!", Toast.LENGTH_LONG).show();
                                    this.playback.notifyRecordState = false;
                                }
                                this.playback.recordButton.setImageResource(R.drawable.stop_rec);
                                this.playback.statusIcon.setImageResource(R.drawable.on_rec);
                                if (!this.playback.blinking) {
                                    this.playback.blinking = true;
                                    this.playback.blinkAnimation.start();
                                }
                            } else {
                                if (this.playback.notifyRecordState) {
                                    Toast.makeText(this.playback.getApplicationContext(), "Webcam recording stoped", Toast.LENGTH_LONG).show();
                                    this.playback.notifyRecordState = false;
                                }
                                this.playback.recordButton.setImageResource(R.drawable.rec);
                                this.playback.statusIcon.setVisibility(View.INVISIBLE);
                                this.playback.blinking = false;
                                this.playback.blinkAnimation.cancel();
                                this.playback.statusIcon.setVisibility(View.INVISIBLE);
                                this.playback.statusIcon.setImageResource(0);
                            }
                            this.playback.curStep = 192;
                            break;
                        }
                    }
                }
                break;
            // After a snapshot the status is queried again; prepareStatusQuery runs on this thread
            // before the query task starts on a new one.
            case 247:
                Toast.makeText(this.playback.getApplicationContext(), "Snapshot success.", Toast.LENGTH_LONG).show();
                this.playback.prepareStatusQuery();
                new Thread(this.playback.statusQueryTask).start();
                break;
            // Advances the step sequence from 195 to 197, from 196 to 198 and from 197 to 199,
            // running the next step on this thread; at any other step the message is ignored.
            case 248:
                if (this.playback.curStep == 196) {
                    this.playback.nextStep = 198;
                    this.playback.stepRunner.runStep();
                    break;
                } else if (this.playback.curStep == 197) {
                    this.playback.nextStep = 199;
                    this.playback.stepRunner.runStep();
                    break;
                } else if (this.playback.curStep == 195) {
                    this.playback.nextStep = 197;
                    this.playback.stepRunner.runStep();
                    break;
                }
                break;
            case 249:
                Toast.makeText(this.playback.getApplicationContext(), "Other application is operating!", Toast.LENGTH_LONG).show();
                break;
            // startTask runs on a new thread, while the controls and record button are hidden at
            // once.
            case 239:
                new Thread(this.playback.startTask).start();
                this.playback.controlsView.setVisibility(View.INVISIBLE);
                this.playback.recordButton.setVisibility(View.INVISIBLE);
                break;
            // Resets curStep to 192, the value the 244 branch also returns to, before
            // onStreamStarted runs.
            case 240:
                this.playback.curStep = 192;
                this.playback.onStreamStarted();
                this.playback.controlsView.setVisibility(View.INVISIBLE);
                this.playback.recordButton.setVisibility(View.INVISIBLE);
                break;
            case 241:
                this.playback.prepareStatusQuery();
                new Thread(this.playback.statusQueryTask).start();
                break;
        }
        super.handleMessage(msg);
    }
}
