/*
 * Delivers the first-launch and monthly-playback analytics events to a Countly server on one
 * background thread, which is started lazily. The record methods build an Event and pass it to
 * enqueueEvent. enqueueEvent drops the event if shouldSendEvent reports it already delivered, or
 * if an event of the same type is queued or in flight. The worker takes events from eventQueue,
 * publishes the one being sent in currentEvent, sends it through SessionReporter and records a
 * success in CountlyPrefs. Failed sends are put back in the queue after a pause of retryDelayMs.
 * shutdown clears running, interrupts the worker and waits for it to end.
 */
package com.obmelia.drmagent.v2.internal.countly;

import android.content.Context;
import android.provider.Settings;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class CountlyImpl
   implements Analytics
{
   private Context context;

   private String serverUrl;

   private String appKey;

   private String deviceId;

   /**
    * Pause after a failed send before the worker takes the next event; 300000 ms is five minutes.
    */
   int retryDelayMs = 300000;

   private Thread worker;

   /**
    * Cleared by shutdown and never set again in this class; the worker loop and shouldSendEvent
    * both stop on false.
    */
   boolean running = true;

   /**
    * Capacity five, but enqueueEvent rejects a second event of a type already present, so entries
    * stay at one per event type.
    */
   BlockingQueue<Event> eventQueue = new ArrayBlockingQueue<Event>(5);

   /**
    * The event the worker is sending right now, or null; enqueueEvent checks it because an event
    * in flight has already left the queue.
    */
   AtomicReference<Event> currentEvent = new AtomicReference<Event>();

   public CountlyImpl(Context context, String serverUrl, String appKey)
   {
      DRMAgentUtils.checkNotNull("context", context);
      // isValidUrl rejects a null, empty or malformed URL by trying to construct a URL from it.
      if (RequestUtils.isValidUrl(serverUrl) == false)
      {
         throw new CountlyException("serverURL is not valid");
      }
      // A null appKey fails here with NullPointerException rather than CountlyException.
      if (appKey.length() == 0)
      {
         throw new CountlyException("APP_KEY is empty");
      }

      this.context = context;
      this.serverUrl = serverUrl;
      this.appKey = appKey;
      // The device id is the package name and the device's ANDROID_ID joined by an underscore, so
      // each app on one device reports a different id.
      deviceId = context.getPackageName() + "_" + Settings.Secure.getString(context.getContentResolver(),
         Settings.Secure.ANDROID_ID);
   }

   @Override
   public final void recordFirstLaunch(Map<String, String> map)
   {
      // The event key is the package name plus a fixed suffix; Event.create also adds OS fields to
      // the caller's map.
      enqueueEvent(Event.create(Event.EventType.FIRST_LAUNCH, context.getPackageName() + "-FirstLaunchEvent", map));
   }

   @Override
   public final void recordMonthlyPlayback(Map<String, String> map)
   {
      // Monthly playback uses the FIRST_PLAYBACK type, which shouldSendEvent and the worker tie to
      // the monthly flag in CountlyPrefs.
      enqueueEvent(Event.create(Event.EventType.FIRST_PLAYBACK, context.getPackageName() + "-MonthlyPlaybackEvent",
         map));
   }

   @Override
   public final void shutdown()
   {
      // Set before the interrupt so that both the worker loop and later shouldSendEvent calls see
      // it and stop.
      this.running = false;

      final Thread thread = this.worker;
      if (thread == null)
      {
         return;
      }

      DRMAgentLogger.d("DRMCountlyImpl", "Shutting down event processing thread");

      // The interrupt wakes the worker from take, from its retry sleep or from network IO; each of
      // these paths reaches the outer InterruptedException handler, which leaves the loop, so join
      // returns.
      thread.interrupt();
      try
      {
         thread.join();
      }
      catch (InterruptedException e)
      {
         DRMAgentLogger.e("DRMCountlyImpl", "Interrupted while joining thread!");
      }

      DRMAgentLogger.d("DRMCountlyImpl", "Event processing thread shutdown");

      // Cleared only after join, so the worker has stopped reading it.
      this.worker = null;
      this.context = null;
   }

   private void enqueueEvent(Event event)
   {
      // Skip already sent events.
      if (!shouldSendEvent(event))
      {
         return;
      }

      final Event.EventType eventType = event.type;

      boolean eventQueued = false;

      // The ArrayBlockingQueue iterator is weakly consistent, so this scan works on a snapshot and
      // does not block the worker.
      for (Event eventInQueue : this.eventQueue)
      {
         if (eventInQueue.type == eventType)
         {
            eventQueued = true;
            break;
         }
      }

      if (!eventQueued)
      {
         // Example: while a FIRST_LAUNCH send is running, a second recordFirstLaunch call is
         // dropped here, because that event is in currentEvent and no longer in the queue.
         final Event currentEventCopy = this.currentEvent.get();
         eventQueued = currentEventCopy != null && currentEventCopy.type == eventType;
      }

      if (eventQueued)
      {
         return;
      }

      final Event clonedEvent = event;

      DRMAgentLogger.d("DRMCountlyImpl", "Queueing event: " + clonedEvent);
      // add throws IllegalStateException if all five slots are full.
      this.eventQueue.add(clonedEvent);

      if (!this.running)
      {
         DRMAgentLogger.w("DRMCountlyImpl", "Shutdown, will not start anything");
      }

      if (this.worker == null)
      {
         DRMAgentLogger.d("DRMCountlyImpl", "Starting event processing thread");

         final Runnable runnable = new Runnable()
         {
            public void run()
            {
               // take blocks while the queue is empty, so the thread idles between events.
               while (CountlyImpl.this.running)
               {
                  try
                  {
                     final Event pendingEvent = eventQueue.take();

                     try
                     {
                        DRMAgentLogger.d("DRMCountlyImpl", "Sending event to Countly: " + pendingEvent);

                        // Set before sending so that enqueueEvent rejects a duplicate of this type
                        // while it is in flight; the finally block clears it.
                        currentEvent.set(pendingEvent);

                        if (pendingEvent == null)
                        {
                           continue;
                        }

                        // Checked again because the flag may have been written, or running
                        // cleared, since the event was queued.
                        if (shouldSendEvent(pendingEvent))
                        {
                           final boolean sent = SessionReporter.sendSessionEvent(deviceId, serverUrl, appKey, pendingEvent);
                           // Only a success reply marks the event as sent; a false result drops
                           // the event without a retry, and a later record call can queue it
                           // again.
                           if (sent)
                           {
                              switch (pendingEvent.type)
                              {
                                 case FIRST_LAUNCH:
                                    CountlyPrefs.markFirstLaunchSent(context);
                                    break;
                                 case FIRST_PLAYBACK:
                                    CountlyPrefs.markMonthlyEventSent(context);
                                    break;
                                 default:
                                    throw new DRMAgentException("Unhandled countly event type:" + pendingEvent.type, DRMError.NOT_SUPPORTED);
                              }
                           }
                        }
                        else
                        {
                           DRMAgentLogger.d("DRMCountlyImpl", "Event should no longer be sent, will drop");
                           continue;
                        }
                     }
                     catch (SocketTimeoutException e)
                     {
                        DRMAgentLogger.v("DRMCountlyImpl", "Timeout during IO operation, will re-queue it");
                        // A timeout puts the event back at the tail and sleeps before taking
                        // again; an interrupt during the sleep reaches the outer handler and ends
                        // the loop.
                        eventQueue.add(pendingEvent);

                        Thread.sleep(CountlyImpl.this.retryDelayMs);
                     }
                     catch (InterruptedIOException e)
                     {
                        DRMAgentLogger.v("DRMCountlyImpl", "Interrupted during IO operation, will bail");

                        // Sets the interrupt flag again and rethrows as InterruptedException so
                        // that the outer handler ends the loop.
                        Thread.currentThread().interrupt();

                        throw new InterruptedException("Interrupted IO exception");
                     }
                     catch (Exception e)
                     {
                        // Any other failure, including a DRMAgentException from SessionReporter,
                        // is put back in the queue with the same pause.
                        DRMAgentLogger.e("DRMCountlyImpl", "Error while sending event, will re-queue it: " + e.getMessage(), e);
                        eventQueue.add(pendingEvent);

                        Thread.sleep(CountlyImpl.this.retryDelayMs);
                     }
                     finally
                     {
                        currentEvent.set(null);
                     }
                  }
                  catch (InterruptedException e)
                  {
                     DRMAgentLogger.d("DRMCountlyImpl", "Interrupted while processing events, will now bail");
                     break;
                  }
               }
            }
         };
         this.worker = new Thread(runnable);
         this.worker.start();
      }
   }


   /**
    * Returns false for every event once shutdown has run; otherwise returns true only while the
    * stored flag for the event's type shows it has not been delivered.
    */
   final boolean shouldSendEvent(Event event)
   {
      if (!this.running)
      {
         return false;
      }

      switch (event.type)
      {
         case FIRST_LAUNCH:
            // Reads the same preference file and key that CountlyPrefs.markFirstLaunchSent writes,
            // so once that flag is true no further first-launch event is sent.
            return !context.getSharedPreferences("drm_countly_private_preferences", Context.MODE_PRIVATE)
               .getBoolean("was_first_launch_event_sent", false);
         case FIRST_PLAYBACK:
            // Returns false only when the stored month matches the current one, so at most one
            // playback event is delivered per calendar month.
            return !CountlyPrefs.isMonthlyEventSent(context);
         default:
            throw new DRMAgentException("Unhandled countly event type:" + event.type, DRMError.NOT_SUPPORTED);
      }
   }
}
