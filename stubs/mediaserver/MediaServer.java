/*
 * Runs a localhost HTTP server that imitates the remote hosts the app's tracks point to. start
 * reads its settings and the tracks.properties titles, resets the live figures, and registers the
 * four handlers on a cached thread pool. stop clears running, which ends the live loop, and halts
 * the server. serveLive and serveStatus share the listener figures under the class lock, so the
 * status line reflects the open stream connections.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote servers the app's track data names: a small JDK HTTP server on
 * localhost (not part of the app). It serves the audio files of its folder at /audio/<file>, an
 * RSS feed of them at /podcast.xml, a live stream of one of them at /live, and that stream's
 * Shoutcast-style status at /7.html, whose figures come from the open stream connections.
 * <p>
 * Settings (system properties): media.server.port (8377), media.server.files (the folder,
 * stubs/mediaserver/files), media.server.live (the streamed file, nightfall.wav),
 * media.server.max.listeners (32). Titles and descriptions come from tracks.properties in the
 * folder. Run: java -cp target/classes mediaserver.MediaServer
 */
public class MediaServer
{
    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile boolean running;
    private static int port;
    private static File folder;
    private static String liveFile;
    private static final Properties titles = new Properties();

    // The live stream's figures.
    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> listenerAddresses = new HashSet<>();

    public static void main( final String[] args ) throws IOException
    {
        start( Integer.getInteger( "media.server.port", 8377 ) );
        System.out.println( "Media server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath() );
    }

    public static synchronized void start( final int port ) throws IOException
    {
        MediaServer.port = port;
        folder = new File( System.getProperty( "media.server.files", "stubs/mediaserver/files" ) );
        liveFile = System.getProperty( "media.server.live", "nightfall.wav" );
        titles.clear();
        final File titlesFile = new File( folder, "tracks.properties" );
        if ( titlesFile.exists() )
        {
            try ( InputStream in = new FileInputStream( titlesFile ) )
            {
                titles.load( in );
            }
        }
        currentListeners = 0;
        peakListeners = 0;
        listenerAddresses.clear();

        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/audio/", MediaServer::serveAudio );
        server.createContext( "/podcast.xml", MediaServer::serveFeed );
        server.createContext( "/live", MediaServer::serveLive );
        server.createContext( "/7.html", MediaServer::serveStatus );
        executor = Executors.newCachedThreadPool();
        server.setExecutor( executor );
        running = true;
        server.start();
    }

    public static synchronized void stop()
    {
        if ( server != null )
        {
            running = false;
            server.stop( 0 );
            executor.shutdownNow();
            server = null;
        }
    }

    private static void send( final HttpExchange exchange, final int status, final String type, final byte[] body )
        throws IOException
    {
        exchange.getResponseHeaders().set( "Content-Type", type );
        exchange.sendResponseHeaders( status, body.length );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }

    /*
     * The audio files of the folder, sorted by name.
     */
    private static String[] audioFiles()
    {
        final String[] names = folder.list( ( dir, name ) -> name.endsWith( ".wav" ) );
        Arrays.sort( names );
        return ( names );
    }

    private static void serveAudio( final HttpExchange exchange ) throws IOException
    {
        final String name = exchange.getRequestURI().getPath().substring( "/audio/".length() );
        final File file = new File( folder, name );
        if ( name.contains( "/" ) || !file.isFile() )
        {
            send( exchange, 404, "text/plain", ( "not found: " + name ).getBytes( "UTF-8" ) );
            return;
        }
        send( exchange, 200, "audio/wav", Files.readAllBytes( file.toPath() ) );
    }

    private static String escape( final String text )
    {
        return ( text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" ) );
    }

    private static void serveFeed( final HttpExchange exchange ) throws IOException
    {
        final StringBuilder rss = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>"
                                                     + escape( titles.getProperty( "podcast.title", "Podcast" ) ) + "</title>\n" );
        for ( final String name : audioFiles() )
        {
            final File file = new File( folder, name );
            rss.append( "<item><title>" ).append( escape( titles.getProperty( name + ".title", name ) ) )
               .append( "</title><description>" ).append( escape( titles.getProperty( name + ".description", "" ) ) )
               .append( "</description><enclosure url=\"http://localhost:" ).append( port ).append( "/audio/" ).append( name )
               .append( "\" length=\"" ).append( file.length() ).append( "\" type=\"audio/wav\"/></item>\n" );
        }
        rss.append( "</channel></rss>\n" );
        send( exchange, 200, "application/rss+xml", rss.toString().getBytes( "UTF-8" ) );
    }

    /*
     * The streamed file's bit rate in kbit/s, from the byte rate in its WAV header.
     */
    private static int bitrate( final byte[] wav )
    {
        final int byteRate = ( wav[28] & 0xff ) | ( wav[29] & 0xff ) << 8 | ( wav[30] & 0xff ) << 16 | ( wav[31] & 0xff ) << 24;
        return ( byteRate * 8 / 1000 );
    }

    /*
     * Streams the live file over and over at its own pace until the listener hangs up.
     */
    private static void serveLive( final HttpExchange exchange ) throws IOException
    {
        final File file = new File( folder, liveFile );
        if ( !file.isFile() )
        {
            send( exchange, 404, "text/plain", "no live stream".getBytes( "UTF-8" ) );
            return;
        }
        final byte[] wav = Files.readAllBytes( file.toPath() );
        final int chunk = Math.max( 1, bitrate( wav ) * 1000 / 8 / 10 ); // a tenth of a second
        synchronized ( MediaServer.class )
        {
            currentListeners++;
            peakListeners = Math.max( peakListeners, currentListeners );
            listenerAddresses.add( exchange.getRemoteAddress().getAddress().getHostAddress() );
        }
        exchange.getResponseHeaders().set( "Content-Type", "audio/wav" );
        exchange.getResponseHeaders().set( "icy-name", titles.getProperty( liveFile + ".title", liveFile ) );
        exchange.sendResponseHeaders( 200, 0 );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            int offset = 0;
            while ( running )
            {
                final int length = Math.min( chunk, wav.length - offset );
                out.write( wav, offset, length );
                out.flush();
                offset = ( offset + length ) % wav.length;
                Thread.sleep( 100 );
            }
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            synchronized ( MediaServer.class )
            {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /*
     * Shoutcast's status line: current listeners, stream status, peak, max, unique listeners,
     * bit rate, song title.
     */
    private static void serveStatus( final HttpExchange exchange ) throws IOException
    {
        final File file = new File( folder, liveFile );
        final int streamStatus = file.isFile() ? 1 : 0;
        final int kbps = file.isFile() ? bitrate( Files.readAllBytes( file.toPath() ) ) : 0;
        final String line;
        synchronized ( MediaServer.class )
        {
            // The max figure is only reported here, and serveLive never turns a listener away. A
            // real Shoutcast server refuses listeners beyond its maximum.
            line = currentListeners + "," + streamStatus + "," + peakListeners + ","
                   + Integer.getInteger( "media.server.max.listeners", 32 ) + "," + listenerAddresses.size() + ","
                   + kbps + "," + titles.getProperty( liveFile + ".title", liveFile );
        }
        send( exchange, 200, "text/html", ( "<html><body>" + line + "</body></html>" ).getBytes( "UTF-8" ) );
    }
}
