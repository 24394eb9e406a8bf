/*
 * Builds the HLS playback pipeline for one DRM content item. createDataSourceFactory makes a data
 * source factory; for protected content it wraps each upstream source in a decrypting source.
 * prepareSource configures the renderers with codec facades and audio session settings. It then
 * creates an HLS media source whose manifest parser ignores the downloaded bytes and returns a
 * playlist built from the content's already-parsed playlist. The renderers and media source go to
 * the player delegate, and any failure during preparation is reported as a DRMAgentException with
 * a preparation error code.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import android.content.Context;
import android.net.Uri;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.source.hls.HlsMediaSource;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylistParser;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultDataSourceFactory;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.BasePlayerSource;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoPlayerDelegate;
import com.obmelia.drmagent.v2.internal.exoplayer.MediaCodecFacadeImpl;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.media.manifest.HlsContentSource;
import com.obmelia.drmagent.v2.internal.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;

public final class HlsRendererBuilder
  extends BasePlayerSource
  implements ExoPlayerDelegate.PlayerFactory
{
  public HlsRendererBuilder(Context context, DRMContentImpl content, DataSource.Factory dataSourceFactory, DefaultBandwidthMeter bandwidthMeter)
  {
    super(content, dataSourceFactory, context);
    // The base constructor receives the content, upstream factory and context; the bandwidth meter
    // is kept separately here.
    this.bandwidthMeter = bandwidthMeter;
  }
  
  @Override
  protected final DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter)
  {
    // The inner factory is asked for every new upstream source, so the protection check runs per
    // source rather than once per builder.
    DefaultDataSourceFactory factory = new DefaultDataSourceFactory(this.context, bandwidthMeter, new DataSource.Factory()
    {
      @Override
      public final DataSource createDataSource()
      {
        // Protected content is routed through the decrypting data source
        if (HlsRendererBuilder.this.content.isProtected()) {
          return new HlsEncryptionConversionDataSource(HlsRendererBuilder.this.dataSourceFactory.createDataSource(), HlsRendererBuilder.this.content);
        }
        return HlsRendererBuilder.this.dataSourceFactory.createDataSource();
      }
    });
    return factory;
  }
  
  @Override
  protected final void prepareSource()
  {
    // Rejects calls on the main thread before any renderer or source is created.
    Preconditions.checkNotOnMainThread();
    try
    {
      // The renderers must exist before the codec facades and audio settings below are applied to
      // them.
      configureRenderers(true);
      // Each renderer gets its own codec facade, both bound to the same content.
      this.videoRenderer.setMediaCodecFacade(new MediaCodecFacadeImpl(this.content));
      this.audioRenderer.setMediaCodecFacade(new MediaCodecFacadeImpl(this.content));
      this.audioRenderer.setAudioSessionId(this.sessionSettings.getAudioSessionId());
      this.audioRenderer.setAuxEffectId(this.sessionSettings.getAuxEffectId());
      // Assumes the content's manifest is an HLS source; any other manifest type fails this cast
      // and surfaces as a preparation error below.
      final HlsPlaylist2 playlist = ((HlsContentSource)this.content.getMediaManifest()).getPlaylist();
      // The playlist is already known, so the downloaded manifest is ignored
      HlsPlaylistParser parser = new HlsPlaylistParser()
      {
        @Override
        public final HlsPlaylist parse(Uri uri, InputStream inputStream)
          throws IOException
        {
          try
          {
            return HlsPlaylistBuilder.buildPlaylist(HlsRendererBuilder.this.content, playlist);
          }
          catch (Exception e)
          {
            ThrowableExtension.printStackTrace(e);
            // Rethrowing as ParserException makes the media source report a playlist build failure
            // as a manifest parse error.
            throw new ParserException(e.getMessage(), e);
          }
        }
      };
      Uri uri = Uri.parse(this.content.getOriginalContentURI().toString());
      HlsMediaSource mediaSource = new HlsMediaSource(uri, createSourceFactory(true), this.handler, this.sessionSettings);
      mediaSource.setManifestParser(parser);
      // Hands the renderers and the media source, with its substituted parser, to the player
      // delegate.
      this.playerDelegate.prepareRenderers(this.renderers, mediaSource, false);
      return;
    }
    catch (Exception e)
    {
      String message = "Error while preparing for playback: " + e.getMessage();
      DRMAgentLogger.e("HlsRendererBuilder", message);
      throw new DRMAgentException(message, DRMError.MEDIA_PLAYER_PREPARATION_ERROR, e);
    }
  }
}
