/*
 * Runs either a one-time restore of the fragment's controls or a long-running loop that takes
 * queued JSON readings, keeps a window of them in the fragment's waveAdapter, and maintains the
 * fragment's voltTop, voltLow and topNegative extremes. The loop shares sampleLock,
 * viewModel.active, the ring buffer and the extreme fields with the fragment and with whatever
 * fills the queue. Each accepted reading results in a RefreshTask posted to the UI thread. When
 * isWaveOn() is false, only voltson is used, only every displayMode-th reading is shown, and the
 * window is bounded by ontime. Otherwise both voltson and voltsoff are used, and the window is
 * bounded at 200 items.
 */
package app.settings;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

import app.device.DeviceManager;
import app.survey.RingBuffer;

/**
 * Mode 0 restores the range and mode spinners from DeviceManager. Any other mode consumes samples
 * from sampleLock until viewModel.active turns false. It tracks the top and low readings and
 * posts a RefreshTask to the UI thread for each accepted sample.
 */
public final class ReadingTask implements Runnable {

    /**
     * 0 selects the restore path and any other value selects the consumer loop. It is fixed at
     * construction, so each path needs its own ReadingTask instance.
     */
    public final int mode;
    /**
     * Fragment whose views, queue, ring buffer and extreme fields both paths read and write
     * directly. The loop changes its fields in place rather than through setters.
     */
    public final WaveformFragment host;

    public ReadingTask(WaveformFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {

        switch (mode) {

            case 0:

                final WaveformFragment ft = host;
                // DeviceManager's stored range and rate level are used directly as spinner
                // positions, so they must be valid indices into each spinner's entries.
                ft.rangeSpinner.setSelection(DeviceManager.getRange());
                ft.modeSpinner.setSelection(DeviceManager.getRateLevel());
                // The wave rate comes from the same rate level used for modeSpinner, so the
                // control and the rate stay consistent after a restore.
                ft.setWaveRate(DeviceManager.getRateLevel());
                // Recording state mirrors viewModel.active, the same flag that keeps the consumer
                // loop below running.
                ft.setRecording(ft.viewModel.active);
                break;

            default:
                WaveformFragment tt = host;
                // Each pass handles at most one reading. The loop exits only once active reads
                // false at the top of a pass.
                while (tt.viewModel.active) {
                    JSONObject sample = null;
                    // sampleLock is both the queue and the monitor. Producers must notify on it
                    // after adding a sample, and again after clearing active, or this wait never
                    // returns.
                    synchronized (tt.sampleLock) {
                        // Active is checked again after every wakeup, so a wakeup with an empty
                        // queue just waits again. An interrupt is caught and ignored, and the wait
                        // resumes.
                        while (tt.viewModel.active) {
                            try {
                                if (tt.sampleLock.isEmpty()) {
                                    tt.sampleLock.wait();
                                } else {
                                    // The reading is taken from index 0 and removed while the
                                    // monitor is still held, so no two passes can take the same
                                    // reading.
                                    sample = (JSONObject) tt.sampleLock.get(0);
                                    tt.sampleLock.remove(0);
                                    break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // A null sample means active went false while waiting, so the outer loop
                    // condition ends the task.
                    if (sample == null) {
                        continue;
                    }
                    Log.d("WaveTest", "reading added");

                    // While recordPending is set, every dequeued reading is stored before any
                    // filtering, so readings that are later rejected for scale or display rate
                    // still reach the ring buffer.
                    if (tt.recordPending) {
                        // append to the ring buffer, advancing the head once it is full
                        RingBuffer buffer = tt.ringBuffer;
                        // Example with a capacity of 3, starting from zero: the first three writes
                        // raise count to 3 with head still at 0. The fourth write overwrites slot
                        // 0, tail moves to 1 and head moves to 1, so once the buffer is full, head
                        // points at the oldest slot.
                        buffer.buffer[buffer.tail++] = sample;
                        if (buffer.tail >= buffer.buffer.length) {
                            buffer.tail = 0;
                        }
                        if (buffer.count < buffer.buffer.length) {
                            buffer.count++;
                        } else if (buffer.head == buffer.buffer.length - 1) {
                            buffer.head = 0;
                        } else {
                            buffer.head++;
                        }
                    }

                    // Non-wave path. The whole branch ends in continue, so for such a reading the
                    // wave-path code below never runs.
                    if (!tt.isWaveOn()) {
                        tt.pendingCount++;
                        // With displayMode 3, only the 3rd, 6th, 9th and later multiples go on.
                        // The others are dropped before the scale check, although they have
                        // already been counted and recorded.
                        if (tt.pendingCount % tt.displayMode != 0) {
                            continue;
                        }
                        try {
                            double volts_on;
                            // A string voltson is treated as 0.0, so it passes the scale check and
                            // takes part in the low comparison below as zero.
                            if (sample.get("voltson").getClass() == String.class) {
                                volts_on = 0.0;
                            } else {
                                volts_on = sample.getDouble("voltson");
                            }

                            // A reading whose magnitude exceeds voltScale is dropped entirely. It
                            // is not added to the list and does not affect either extreme.
                            if (Math.abs(volts_on) > tt.voltScale) {
                                continue;
                            }
                            // The newest reading goes to index 0, which is the position
                            // RefreshTask scrolls to.
                            tt.waveAdapter.items.add(0, sample);
                            // flag_low: low changed, flag_top: top changed, flag_top_change: sign of
                            // the top flipped
                            boolean flag_low = false;
                            boolean flag_top = false;
                            boolean flag_top_change = false;
                            // voltTop holds the reading of largest magnitude, and topNegative
                            // records whether it is negative. voltLow holds the opposite
                            // extreme: the maximum when topNegative, the minimum otherwise. If a
                            // larger reading of the other sign arrives, the old top becomes the
                            // low. Top 2.0 and new -3.0 gives low 2.0, top -3.0, topNegative true.
                            if (Math.abs(volts_on) > Math.abs(tt.voltTop)) {
                                if (tt.topNegative != volts_on < 0.0) {
                                    tt.voltLow = tt.voltTop;
                                    tt.topNegative = volts_on < 0.0;
                                    flag_top_change = true;
                                    flag_low = true;
                                }
                                tt.voltTop = volts_on;
                                flag_top = true;
                            }
                            // Skipped when the top just changed sign, because voltLow was already
                            // set to the old top. Otherwise, with topNegative false, voltLow 1.0
                            // and a reading of 0.5, the low becomes 0.5.
                            if (!flag_top_change) {
                                if (tt.topNegative) {
                                    if (volts_on > tt.voltLow) {
                                        tt.voltLow = volts_on;
                                        flag_low = true;
                                    }
                                } else if (volts_on < tt.voltLow) {
                                    tt.voltLow = volts_on;
                                    flag_low = true;
                                }
                            }
                            tt.pendingCount %= 1;
                            if (tt.pendingCount == 0) {
                                try {
                                    // The window reaches sampleCount × 1000 ontime units back from
                                    // this reading. With ontime 50000 and sampleCount 10, readings
                                    // whose ontime is below 40000 are evicted.
                                    long time = sample.getLong("ontime") - tt.sampleCount * 1000;
                                    boolean removal_of_last_low = false;
                                    boolean removal_of_last_top = false;
                                    // drop samples older than the display window
                                    while (tt.waveAdapter.getOldest().getLong("ontime") < time) {
                                        double oldest_on;
                                        if (tt.waveAdapter.getOldest().get("voltson").getClass() == String.class) {
                                            oldest_on = 0.0;
                                        } else {
                                            oldest_on = tt.waveAdapter.getOldest().getDouble("voltson");
                                        }

                                        // removal_of_last_low and removal_of_last_top mark that
                                        // an evicted sample held the low or the top, and this
                                        // sample did not just replace it, so a rescan is needed.
                                        if (!flag_low && !removal_of_last_low && oldest_on == tt.voltLow) {
                                            removal_of_last_low = true;
                                        }
                                        if (!flag_top && !removal_of_last_top && oldest_on == tt.voltTop) {
                                            removal_of_last_top = true;
                                        }
                                        tt.waveAdapter.items.remove(tt.waveAdapter.getOldest());
                                    }

                                    // The low rescan walks from the newest reading to the oldest,
                                    // starting from a sentinel of -1000 or 1000. It stops and
                                    // keeps the old low as soon as it meets a string voltson or a
                                    // reading equal to the old low.
                                    if (removal_of_last_low) {
                                        double d = 0.0;
                                        Iterator<JSONObject> iterator1;
                                        if (tt.topNegative) {
                                            iterator1 = tt.waveAdapter.items.iterator();
                                            // With a negative top, the low is the largest reading.
                                            // For example, remaining values -2.5, 1.0 and -0.5
                                            // produce a new low of 1.0.
                                            d = -1000D;
                                            while (iterator1.hasNext()) {
                                                JSONObject jsonobject1 = iterator1.next();
                                                if (jsonobject1.get("voltson").getClass() == String.class) {
                                                    d = tt.voltLow;
                                                    break;
                                                }
                                                if (jsonobject1.getDouble("voltson") == tt.voltLow) {
                                                    d = tt.voltLow;
                                                    break;
                                                }
                                                if (jsonobject1.getDouble("voltson") > d) {
                                                    d = jsonobject1.getDouble("voltson");
                                                    flag_low = true;
                                                }
                                            }
                                        } else {
                                            iterator1 = tt.waveAdapter.items.iterator();
                                            d = 1000D;
                                            while (iterator1.hasNext()) {
                                                JSONObject jsonobject2 = iterator1.next();
                                                if (jsonobject2.get("voltson").getClass() == String.class) {
                                                    d = tt.voltLow;
                                                    break;
                                                }
                                                if (jsonobject2.getDouble("voltson") == tt.voltLow) {
                                                    d = tt.voltLow;
                                                    break;
                                                }
                                                if (jsonobject2.getDouble("voltson") < d) {
                                                    d = jsonobject2.getDouble("voltson");
                                                    flag_low = true;
                                                }
                                            }
                                        }
                                        tt.voltLow = d;
                                    }
                                    if (removal_of_last_top) {
                                        // The top rescan starts at 0 and stops as soon as the old
                                        // top is still present; a string voltson is passed over.
                                        Iterator<JSONObject> iterator2 = tt.waveAdapter.items.iterator();
                                        double d1 = 0.0;
                                        while (iterator2.hasNext()) {
                                            JSONObject jsonobject3 = iterator2.next();
                                            if (jsonobject3.get("voltson").getClass() == String.class) {
                                                continue;
                                            }
                                            if (jsonobject3.getDouble("voltson") == tt.voltTop) {
                                                d1 = tt.voltTop;
                                                break;
                                            }
                                            if (Math.abs(jsonobject3.getDouble("voltson")) > Math.abs(d1)) {
                                                d1 = jsonobject3.getDouble("voltson");
                                                flag_top = true;
                                            }
                                        }
                                        // If every remaining voltson is a string, the scan never
                                        // updates d1, and voltTop becomes 0.0.
                                        tt.voltTop = d1;
                                    }
                                } catch (Exception exception) {
                                }
                            }
                            // Posted after every accepted reading, even when neither extreme
                            // changed, so the list and the count stay current. Mode 1 selects
                            // RefreshTask's second branch.
                            tt.requireActivity().runOnUiThread(new RefreshTask(tt, flag_low, flag_top, 1));
                        } catch (Exception e) {
                            // A missing key or a non-numeric voltson ends up here. The reading may
                            // already have been added to the list by then.
                            Log.d("WaveTest", "Exception in AddReading(). " + e.getMessage());
                        }
                        continue;
                    }
                    // Wave path. Both voltson and voltsoff feed the extremes and the scale check.
                    try {
                        double volts_on;
                        // A string value is replaced by the current top (for voltson) or the
                        // current low (for voltsoff), so it compares equal to that extreme instead
                        // of moving it.
                        if (sample.get("voltson").getClass() == String.class) {
                            volts_on = tt.voltTop;
                        } else {
                            volts_on = sample.getDouble("voltson");
                        }

                        double volts_off;
                        if (sample.get("voltsoff").getClass() == String.class) {
                            volts_off = tt.voltLow;
                        } else {
                            volts_off = sample.getDouble("voltsoff");
                        }
                        // If either value exceeds voltScale, the whole reading is rejected.
                        if (Math.abs(volts_on) > tt.voltScale) {
                            continue;
                        }
                        if (Math.abs(volts_off) > tt.voltScale) {
                            continue;
                        }

                        tt.waveAdapter.items.add(0, sample);
                        boolean flag_top = false;
                        boolean flag_low = false;
                        boolean flag_top_change = false;
                        // Example: voltTop 2.0, volts_on 1.0 and volts_off -3.0 give a peak of
                        // -3.0. The sign flips, so voltLow becomes 2.0 and topNegative becomes
                        // true.
                        if (Math.max(Math.abs(volts_on), Math.abs(volts_off)) > Math.abs(tt.voltTop)) {       //check if need to change scale
                            double previous = tt.voltTop;
                            double peak;
                            if (Math.abs(volts_on) > Math.abs(volts_off)) {
                                peak = volts_on;
                            } else {
                                peak = volts_off;
                            }
                            tt.voltTop = peak;
                            if (tt.topNegative != peak < 0.0) {
                                tt.topNegative = peak < 0.0;
                                // A previous top of 0.0 is replaced by the sentinel ±1000 on the
                                // new top's side. This lets the low check below take this
                                // reading's other value.
                                if (previous == 0.0) {
                                    if (tt.topNegative) {
                                        previous = -1000D;
                                    } else {
                                        previous = 1000D;
                                    }
                                }
                                tt.voltLow = previous;
                                flag_low = true;
                                flag_top_change = true;
                            }
                            flag_top = true;
                        }

                        // The low candidate is whichever of the two values lies away from the top:
                        // the larger one when the top is negative, the smaller one otherwise.
                        double volts_low;
                        if (tt.topNegative) {
                            volts_low = Math.max(volts_on, volts_off);
                        } else {
                            volts_low = Math.min(volts_on, volts_off);
                        }
                        if (tt.topNegative) {
                            if (volts_low > tt.voltLow) {
                                tt.voltLow = volts_low;
                                flag_low = true;
                            }
                        } else if (volts_low < tt.voltLow) {
                            tt.voltLow = volts_low;
                            flag_low = true;
                        }

                        // Once getItemCount() exceeds 200, each accepted sample evicts exactly one oldest
                        // sample.
                        if (tt.waveAdapter.getItemCount() > 200) {
                            try {
                                double oldest_on;
                                // String fields map to the current extremes, so evicting a reading
                                // that has string fields counts as removing an extreme and
                                // triggers a rescan.
                                if (tt.waveAdapter.getOldest().get("voltson").getClass() == String.class) {
                                    oldest_on = tt.voltTop;
                                } else {
                                    oldest_on = tt.waveAdapter.getOldest().getDouble("voltson");
                                }
                                double oldest_off;
                                if (tt.waveAdapter.getOldest().get("voltsoff").getClass() == String.class) {
                                    oldest_off = tt.voltLow;
                                } else {
                                    oldest_off = tt.waveAdapter.getOldest().getDouble("voltsoff");
                                }

                                // the oldest sample is about to go; check whether it held the current extremes
                                boolean removal_of_last_low = false;
                                // The low check also runs when the top just flipped sign, because
                                // voltLow then holds the old top, and the reading being evicted
                                // may be the one that held it.
                                if (!flag_low || flag_top_change) {
                                    removal_of_last_low = oldest_off == tt.voltLow || oldest_on == tt.voltLow;
                                }
                                boolean removal_of_last_top = false;
                                // Skipped when this reading raised the top, because the new top is
                                // at index 0 and cannot be the reading being evicted.
                                if (!flag_top) {
                                    removal_of_last_top = oldest_on == tt.voltTop || oldest_off == tt.voltTop;
                                }
                                tt.waveAdapter.items.remove(tt.waveAdapter.getOldest());

                                // The top is rebuilt from numeric voltson only. If the new top
                                // has the other sign, the low must be rebuilt too.
                                if (removal_of_last_top) {
                                    Iterator<JSONObject> top = tt.waveAdapter.items.iterator();
                                    double d1 = 0.0;
                                    while (top.hasNext()) {
                                        JSONObject jsonobject3 = top.next();
                                        if (jsonobject3.get("voltson").getClass() == String.class) {
                                            continue;
                                        }
                                        if (jsonobject3.getDouble("voltson") == tt.voltTop) {
                                            d1 = tt.voltTop;
                                            break;
                                        }
                                        if (Math.abs(jsonobject3.getDouble("voltson")) > Math.abs(d1)) {
                                            d1 = jsonobject3.getDouble("voltson");
                                            flag_top = true;
                                        }
                                    }
                                    if (tt.topNegative != d1 < 0.0) {
                                        tt.topNegative = d1 < 0.0;
                                        removal_of_last_low = true;
                                    }
                                    tt.voltTop = d1;
                                }
                                // The low is rebuilt from voltsoff only, starting at the sentinel.
                                // A string voltsoff or a surviving old low keeps voltLow
                                // unchanged.
                                if (removal_of_last_low) {
                                    double bottom;
                                    if (tt.topNegative) {
                                        bottom = -1000D;
                                    } else {
                                        bottom = 1000D;
                                    }
                                    Iterator<JSONObject> i = tt.waveAdapter.items.iterator();
                                    while (i.hasNext()) {
                                        JSONObject jsonobject1 = i.next();
                                        if (jsonobject1.get("voltsoff").getClass() == String.class
                                                || jsonobject1.getDouble("voltsoff") == tt.voltLow) {
                                            bottom = tt.voltLow;
                                            break;
                                        }
                                        if (tt.topNegative) {
                                            // With a negative top, the low is the largest
                                            // voltsoff. For example, remaining values -1.0 and 0.5
                                            // give 0.5. Otherwise the low is the smallest
                                            // voltsoff.
                                            if (!(jsonobject1.getDouble("voltsoff") > bottom)) {
                                                continue;
                                            }
                                        } else if (!(jsonobject1.getDouble("voltsoff") < bottom)) {
                                            continue;
                                        }
                                        bottom = jsonobject1.getDouble("voltsoff");
                                        flag_low = true;
                                    }
                                    tt.voltLow = bottom;
                                }
                            } catch (Exception exception) {
                            }
                        }
                        // Mode 0 selects RefreshTask's first branch. Exceptions from the eviction
                        // block were already ignored above, so this post still happens.
                        tt.requireActivity().runOnUiThread(new RefreshTask(tt, flag_low, flag_top, 0));
                    } catch (Exception e) {
                        // Reached when voltson or voltsoff is missing or not a number, or when the
                        // UI post fails. The reading is then skipped without a refresh.
                        Log.d("WaveTest", "Exception in AddReading(). " + e.getMessage());
                    }
                }
                break;



        }
    }
}
