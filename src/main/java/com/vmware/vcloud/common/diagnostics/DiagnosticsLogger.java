/*
 * Keeps one component's diagnostics in plain maps keyed by counter, value or timer name, with
 * every public mutator synchronized on the logger so callers on many threads can share it.
 * Counters and rate windows are linked: increment bumps the counter and, when a rate is enabled,
 * appends a timestamp and drops the ones older than the window. toString expires the windows again
 * before counting, so a dump shows each window as of now. Sample lists are trimmed to their limit
 * on every add and whenever the limit changes.
 */
package com.vmware.vcloud.common.diagnostics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.time.StopWatch;

/**
 * Named counters, recorded values and timing samples of one part of the server.
 * <ul>
 * <li>Counters: increment, decrement, record(name, long) sets the value.</li>
 * <li>Values: record(name, String) and record(name, boolean) keep the last value.</li>
 * <li>Samples: a stopwatch from createStopWatch adds a sample of its time (ms) when stopped;
 * sample adds one directly. Each timer keeps its latest samples, at most setMaxSamples of them
 * (100 unless set).</li>
 * <li>Rates: after enableRateMeasurement(counter, seconds), the increments of that counter are
 * also counted over a sliding window of that many seconds.</li>
 * </ul>
 */
public class DiagnosticsLogger {

   private static final int DEFAULT_MAX_SAMPLES = 100;

   /**
    * The factory key, "COMPONENT/name", which toString prints first.
    */
   private final String name;
   private final Map<String, Long> counters = new HashMap<String, Long>();
   private final Map<String, Object> values = new HashMap<String, Object>();
   private final Map<String, LinkedList<Sample>> samples = new HashMap<String, LinkedList<Sample>>();
   private final Map<String, Integer> maxSamples = new HashMap<String, Integer>();
   private final Map<String, Long> rateIntervalsMs = new HashMap<String, Long>();
   /**
    * Per counter, the times in milliseconds of the increments still inside its rate window, oldest
    * first.
    */
   private final Map<String, LinkedList<Long>> rateEvents = new HashMap<String, LinkedList<Long>>();

   DiagnosticsLogger(String name) {
      this.name = name;
   }

   /** One timing sample. */
   private static class Sample {
      final String label;
      final long value;
      final boolean flagged;

      Sample(String label, long value, boolean flagged) {
         this.label = label;
         this.value = value;
         this.flagged = flagged;
      }

      @Override
      public String toString() {
         return label + "=" + value + (flagged ? "*" : "");
      }
   }

   public synchronized void increment(String counter) {
      add(counter, 1);
      Long interval = rateIntervalsMs.get(counter);
      if (interval != null) {
         LinkedList<Long> events = rateEvents.get(counter);
         long now = System.currentTimeMillis();
         events.addLast(now);
         // Example: a 60 s window is 60000 ms, so at now = 100000 every timestamp below 40000 is
         // dropped.
         expire(events, now - interval);
      }
   }

   public synchronized void decrement(String counter) {
      // Decrements do not touch the rate window; only increments are counted there.
      add(counter, -1);
   }

   private void add(String counter, long delta) {
      Long value = counters.get(counter);
      // A counter never seen before starts at 0, so a first decrement gives -1.
      counters.put(counter, (value == null ? 0 : value) + delta);
   }

   public synchronized void record(String counter, long value) {
      // Replaces the count outright and leaves any rate window as it is.
      counters.put(counter, value);
   }

   public synchronized void record(String key, String value) {
      values.put(key, value);
   }

   public synchronized void record(String key, boolean value) {
      values.put(key, value);
   }

   public synchronized void enableRateMeasurement(String counter, long intervalSeconds) {
      rateIntervalsMs.put(counter, intervalSeconds * 1000);
      // Re-enabling keeps the timestamps already gathered; only the window length changes.
      if (!rateEvents.containsKey(counter)) {
         rateEvents.put(counter, new LinkedList<Long>());
      }
   }

   private static void expire(LinkedList<Long> events, long oldest) {
      // Timestamps are appended in time order, so removing from the front can stop at the first
      // one still inside the window.
      while (!events.isEmpty() && events.getFirst() < oldest) {
         events.removeFirst();
      }
   }

   public synchronized void setMaxSamples(String timer, int max) {
      maxSamples.put(timer, max);
      trim(timer);
   }

   /**
    * Adds one sample to the timer; the oldest samples are dropped past the timer's maximum.
    * The flag is kept with the sample and marked in the dump.
    */
   public synchronized void sample(String timer, String label, long value, boolean flagged) {
      LinkedList<Sample> list = samples.get(timer);
      if (list == null) {
         list = new LinkedList<Sample>();
         samples.put(timer, list);
      }
      list.addLast(new Sample(label, value, flagged));
      trim(timer);
   }

   private void trim(String timer) {
      LinkedList<Sample> list = samples.get(timer);
      Integer max = maxSamples.get(timer);
      int limit = max == null ? DEFAULT_MAX_SAMPLES : max;
      // A limit of 0 or less empties the list; a timer with no samples yet has no list and is
      // skipped.
      while (list != null && list.size() > limit) {
         list.removeFirst();
      }
   }

   /**
    * A stopwatch that, when stopped, adds its time in milliseconds as a sample of the timer,
    * labelled with the label.
    */
   public StopWatch createStopWatch(final String timer, final String label) {
      return new StopWatch() {
         @Override
         public void stop() {
            // super.stop throws when the watch is not running, so no sample is added then; getTime
            // after stopping is the elapsed time in ms.
            super.stop();
            sample(timer, label, getTime(), false);
         }
      };
   }

   /** Counters, values, rates (count in the window) and samples, for logs. */
   @Override
   public synchronized String toString() {
      Map<String, Integer> rates = new HashMap<String, Integer>();
      long now = System.currentTimeMillis();
      for (Map.Entry<String, LinkedList<Long>> e : rateEvents.entrySet()) {
         // Expiring here keeps a counter whose last increment was long ago from showing a stale
         // count.
         expire(e.getValue(), now - rateIntervalsMs.get(e.getKey()));
         rates.put(e.getKey(), e.getValue().size());
      }
      return name + " counters=" + counters + " values=" + values + " rates=" + rates
            + " samples=" + samples;
   }
}
