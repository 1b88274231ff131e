/*
 * Runs score playback as a foreground service with a media session and an ongoing notification
 * that carries the title, the artist and a pause button. The service talks back to JS only through
 * owner, a static field that ScorePlaybackModule sets. A pause from the notification or the media
 * session tells the owner, and then the service stops itself.
 */
package com.raldatia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder

internal class ScorePlaybackService : Service() {
  companion object {
    /**
     * Shared with ScorePlaybackModule, which sets and clears it.
     */
    var owner: ScorePlaybackModule? = null
    private const val PAUSE = "com.raldatia.app.SCORE_PLAYBACK_PAUSE"
    private const val CHANNEL = "score_playback"
    private const val NOTIFICATION = 142
  }
  private var session: MediaSession? = null

  /**
   * Notifies the owner and then stops the whole service, not just one start request.
   */
  private fun pause() { owner?.pauseEngine(); stopSelf() }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This action comes from the notification's pause button.
    if (intent?.action == PAUSE) { pause(); return START_NOT_STICKY }
    val title = intent?.getStringExtra("title").orEmpty(); val artist = intent?.getStringExtra("artist").orEmpty()
    // Stops only this start request when the title is missing or no module owns playback.
    if (title.isEmpty() || owner == null) { stopSelf(startId); return START_NOT_STICKY }
    // If publishing fails, the owner is told background playback is unavailable.
    try { publish(title, artist) } catch (e: RuntimeException) { owner?.backgroundUnavailable(); stopSelf(startId) }
    // START_NOT_STICKY keeps the system from restarting the service after it is killed.
    return START_NOT_STICKY
  }

  private fun publish(title: String, artist: String) {
    // The session is created once and reused, so a later start only updates its metadata and
    // notification.
    val media = session ?: MediaSession(this, "RaldatiaScorePlayback").also {
      it.setCallback(object : MediaSession.Callback() { override fun onPause() = pause(); override fun onStop() = pause() })
      session = it
    }
    val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
    // Null when the package has no launch intent, leaving the session and notification with no tap
    // target.
    val contentIntent = launch?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }
    media.setSessionActivity(contentIntent)
    media.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build())
    // Only stop and pause are offered; seeking stays disabled.
    media.setPlaybackState(PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP or PlaybackState.ACTION_PAUSE).setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build())
    media.isActive = true
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is created on every publish; creating a channel whose id already exists does
      // not add a second one.
      getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "曲谱后台播放", NotificationManager.IMPORTANCE_LOW))
      Notification.Builder(this, CHANNEL)
    } else @Suppress("DEPRECATION") Notification.Builder(this)
    // Request code 0 with the PAUSE action routes taps back into onStartCommand.
    val pause = PendingIntent.getService(this, 0, Intent(this, ScorePlaybackService::class.java).setAction(PAUSE), PendingIntent.FLAG_IMMUTABLE)
    @Suppress("DEPRECATION")
    val notification = builder.setContentTitle(title).setContentText(artist).setSmallIcon(applicationInfo.icon).setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC)
      .addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, "暂停", pause).build())
      .setStyle(Notification.MediaStyle().setMediaSession(media.sessionToken).setShowActionsInCompactView(0)).build()
    // From API 29 the media playback service type is passed explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) else startForeground(NOTIFICATION, notification)
  }

  /**
   * Releases the session so a later start builds a new one.
   */
  override fun onDestroy() { session?.release(); session = null; super.onDestroy() }
  override fun onBind(intent: Intent?): IBinder? = null
}
