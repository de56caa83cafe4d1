/*
 * Plays a TV channel stream full-screen and lets the user change channel with D-pad keys, typed
 * digits or on-screen buttons. Every channel change goes through crearreproductor, which releases
 * the old ExoPlayer, builds a new one and fetches a JSON description from a data URL. The response
 * supplies the stream URL, the channel label and logo, and the next and previous data URLs; the
 * first response also fills a map from channel number to data URL. The fields urldatos and
 * urlreproducir hold the channel asked for last, so late responses for other channels are dropped.
 * Handlers reload the channel after 10 s of buffering or failure, and activo, set in onResume and
 * cleared in onPause and onStop, gates those reloads and D-pad navigation.
 */
package com.seldenor.chstvplay

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import java.util.HashMap

import kotlin.text.Charsets

class PlayerActivity : AppCompatActivity() {
    lateinit var player: ExoPlayer
    private lateinit var dataSourceFactory: DefaultDataSource.Factory
    /**
     * Data URL of the last successful response; the 10 s loop in onCreate only reloads when this
     * equals urldatos, so a channel that never loaded is not retried by that loop.
     */
    var lasturldatos = ""
    /**
     * True until the first successful response fills mapanumerosurls; later responses leave the
     * map as it is.
     */
    var crearprimermapa = true
    /**
     * Data URLs of the neighbouring channels, taken from the last response and used by D-pad up
     * and down and by procesarcanal.
     */
    var next = ""
    var previous = ""
    var numeronext = ""
    var numeroprevious = ""
    var activo = false
    lateinit var playerView: PlayerView
    lateinit var panelnumero:TextView
    lateinit var imagencanal: ImageView
    lateinit var textonumeronombrecanal: TextView
    lateinit var runnablenumero: Runnable
    /**
     * Keys are channel numbers with quotes stripped, e.g. "12", mapped to that channel's data URL.
     */
    lateinit var mapanumerosurls:HashMap<String,String>
    lateinit var textoinfo:TextView
    lateinit var progress_bar: ProgressBar

    private fun startPlayer() {
        player.playWhenReady = true
        val mediaItem = MediaItem.fromUri(Uri.parse(lasturl))
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    }

    var ipservidor=""
    var lasturl=""
    var urlreproducir=""
    var numeroreproducir=""
    var numeroseleccionado=""


    override fun onResume() {
        super.onResume()
        // The player was released in onPause, so a fresh one is built for the current channel.
        activo = true
        crearreproductor(urldatos)
    }
    var urldatos = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_player)


        playerView = findViewById(R.id.playerView)
        panelnumero = findViewById(R.id.panelnumero)
        imagencanal = findViewById(R.id.imagencanal)
        textonumeronombrecanal = findViewById(R.id.textonumeronombrecanal)


        // The "url" extra is a data URL for the JSON description, not a stream; the Intent must
        // carry extras or !! throws.
        urlreproducir = intent.extras!!.getString("url").toString()
        urldatos = urlreproducir
        ipservidor = intent.extras!!.getString("ipservidor").toString()


        // Shared by every player built in crearreproductor; it follows redirects between http and
        // https.
        dataSourceFactory = DefaultDataSource.Factory(
            this,
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        )

        // Reloads the current channel, unless the activity has gone inactive since the reload was
        // scheduled.
        runnablerecuperar = Runnable {
            if (!activo){
                return@Runnable
            }


            crearreproductor(urldatos)
        }
        // Runs 2 s after the last digit was entered and switches to the channel with the typed
        // number.
        runnablenumero = Runnable {
            handlerrecuperar.removeCallbacks(runnablerecuperar)
            handlernumero.removeCallbacks(runnablenumero)
            panelnumero.visibility=View.GONE
            // A missing key gives null, which toString turns into the text "null" tested below;
            // e.g. typing 7 then 2 looks up "72".
            val urlx = mapanumerosurls[panelnumero.text.toString()].toString()

            if (urlx=="null") {
                Toast.makeText(this, "NO SE ENCONTRÓ EL CANAL", Toast.LENGTH_SHORT).show()
            }else{
                if (numeroreproducir==numeroseleccionado) {
                    urlreproducir = urlx
                    urldatos = urlx
                    crearreproductor(urlx)
                }
            }
            // Cleared so the next digit starts a new number.
            panelnumero.text=""


        }



        mapanumerosurls = HashMap<String, String>()


        // Checks every 10 s and rebuilds the player when it is not playing, the current channel
        // has loaded before and the activity is active.
        handlerrecuperarcontinuo = Handler(Looper.getMainLooper())
        handlerrecuperarcontinuo.post(object : Runnable {
            override fun run() {

                if (!player.isPlaying &&
                    (urldatos == lasturldatos) && activo) {

                    crearreproductor(urldatos)
                }

                handlerrecuperarcontinuo.postDelayed(this, 10000)
            }
        })





            // Back saves the current data URL with primeracarga "false"; commit writes
            // synchronously, before finish.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val editor = getSharedPreferences("app", MODE_PRIVATE).edit()
                    editor.putString("url",urldatos)
                    editor.putString("primeracarga","false")
                    editor.commit()
                    finish()
                }
            })


    }
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity.
     */
    var handlerrecuperar = Handler()
    var handlerrecuperarcontinuo = Handler()
    lateinit var runnablerecuperar: Runnable


    /**
     * Replaces the player and asynchronously fetches the channel description from urldatosp, then
     * starts its stream from the response.
     */
    fun crearreproductor(urldatosp:String){
        // The old player is released before a new one is built; on the first call the view has no
        // player yet.
        playerView.getPlayer()?.release()
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()

        // Cancels a pending reload and a pending number lookup, so neither rebuilds the player
        // after this switch.
        handlerrecuperar.removeCallbacks(runnablerecuperar)
        handlernumero.removeCallbacks(runnablenumero)
        player.addListener(
            object : Player.Listener{
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // READY hides the logo and label and cancels the reload; any other state shows
                    // them and schedules a reload in 10 s unless READY comes first.
                    if (playbackState == Player.STATE_READY){
                        imagencanal.visibility=View.INVISIBLE
                        textonumeronombrecanal.visibility=View.INVISIBLE
                        handlerrecuperar.removeCallbacks(runnablerecuperar)
                    }else{
                        imagencanal.visibility=View.VISIBLE
                        textonumeronombrecanal.visibility=View.VISIBLE

                        handlerrecuperar.removeCallbacks(runnablerecuperar)
                        // Removing before posting keeps at most one reload pending.
                        handlerrecuperar = Handler()
                        handlerrecuperar.postDelayed(runnablerecuperar, 10000)
                    }
                    super.onPlaybackStateChanged(playbackState)
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                }

                override fun onLoadingChanged(isLoading: Boolean) {
                    // While loading, the logo shows and the 10 s reload timer restarts.
                    if (isLoading ){
                        imagencanal.visibility=View.VISIBLE
                        handlerrecuperar.removeCallbacks(runnablerecuperar)
                        handlerrecuperar = Handler()
                        handlerrecuperar.postDelayed(runnablerecuperar, 10000)
                    }else{
                        imagencanal.visibility=View.INVISIBLE
                    }
                }

                override fun onPlayerError(error: PlaybackException) {

                }

            }
        )
        playerView.setPlayer(player)
        playerView.hideController()
        // Playback is controlled only by keys and buttons, so the on-screen controller is turned
        // off.
        playerView.setUseController(false)

        AsyncHttpClient().get(urldatosp, object : AsyncHttpResponseHandler() {
            override fun onStart() {
            }

            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: ByteArray?) {
                // Only applies the response for the channel asked for last; an older one is ignored.
                if (urlreproducir != urldatosp) return
                val result = response?.toString(Charsets.UTF_8)
                urldatos = urldatosp

               // Expects an object whose "Items" array holds the channel first, with numero,
               // title, stream, next, previous, imagen and a "list" of numero and url pairs.
               val datos = JsonParser().parse(result) as JsonObject
               val items = datos.get("Items") as JsonArray
               val canal = items.get(0) as JsonObject
                   if (crearprimermapa) {
                       crearprimermapa = false
                       val mapaurls = canal.get("list") as JsonArray
                       for (urlmap in mapaurls) {
                           val mapaurl = urlmap as JsonObject

                           // JsonElement.toString keeps the JSON quotes, so cortarlastfirst strips
                           // them; e.g. "5" in quotes becomes 5.
                           mapanumerosurls[cortarlastfirst(mapaurl.get("numero").toString())] = cortarlastfirst(
                               mapaurl.get("url").toString()
                           )
                       }
                   }

                   var url = canal.get("stream").toString()
                   textonumeronombrecanal.text= cortarlastfirst(canal.get("numero").toString())+". "+cortarlastfirst(canal.get("title").toString())

                   next = cortarlastfirst(canal.get("next").toString())
                   previous = cortarlastfirst(canal.get("previous").toString())

                   url = cortarlastfirst(url)
                    lasturl=url
                   // Marks this channel as loaded, which lets the 10 s loop in onCreate retry it
                   // later.
                   lasturldatos = urldatos
                   // Unlike the back handler, a successful load stores primeracarga "true".
                   val editor = getSharedPreferences("app", MODE_PRIVATE).edit()
                   editor.putString("url",urldatos)
                   editor.putString("primeracarga","true")
                   editor.commit()

                   val mediaItem = MediaItem.fromUri(Uri.parse(url))
                   imagencanal.visibility=View.VISIBLE
                    Picasso.get().load("http://"+ipservidor+"/tvplay/img/canales/"+cortarlastfirst(canal.get("imagen").toString())).into(imagencanal)
                   player.setMediaItem(mediaItem)
                   player.prepare()
                   player.play()



            }

            override fun onRetry(retryNo: Int) {
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, errorResponse: ByteArray?, e: Throwable?) {
                // The channel asked for last is fetched again after 10 s, as when its stream is not ready.
                if (urlreproducir != urldatosp) return
                handlerrecuperar.removeCallbacks(runnablerecuperar)
                handlerrecuperar.postDelayed(runnablerecuperar, 10000)
            }
        })
    }

    // Drops the first and last character, e.g. the quotes around a JSON string value
    fun cortarlastfirst(param:String):String{
        // Needs at least two characters, otherwise substring throws; "abc" in quotes gives abc.
        return param.substring(1, param.length - 1)
    }




    /**
     * Up goes to the next channel and down to the previous one, only while active; the event is
     * consumed so the view does not also handle it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode==KeyEvent.KEYCODE_DPAD_UP&&event?.action==KeyEvent.ACTION_DOWN){

            if(activo){
                urldatos = next
                urlreproducir=next
                crearreproductor(next)
                return true
            }

        }
        if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN&&event?.action==KeyEvent.ACTION_DOWN){

            if(activo){
                urldatos = previous
                urlreproducir=previous
                crearreproductor(previous)
                return true
            }

        }


        return super.onKeyDown(keyCode, event)
    }
    var handlernumero = Handler()
    /**
     * Digit keys are handled on release; each one appends to the panel and restarts the 2 s timer,
     * so the number is taken 2 s after the last digit.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val num = checknumber(keyCode)
        if(num!=""){
            panelnumero.visibility=View.VISIBLE
            panelnumero.text = panelnumero.text.toString()+num
            try {
                handlernumero.removeCallbacks(runnablenumero)
                handlerrecuperar.removeCallbacks(runnablerecuperar)

            }catch (_:Exception){}
            handlernumero.postDelayed(runnablenumero, 2000)
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Moves to the next channel as D-pad up does, but without checking activo.
     */
    fun procesarcanal(view:View){
        urldatos = next
        urlreproducir = next
        crearreproductor(urldatos)
    }

    override fun onStop() {
        // Releasing here and clearing activo stops the timers from rebuilding the player while the
        // activity is not visible.
        playerView.getPlayer()?.release()
        activo = false
        super.onStop()
    }

    override fun onPause() {
        playerView.getPlayer()?.release()
        activo = false

        super.onPause()
    }

    /**
     * Copies the typed number from the edit field into the panel and looks it up after 2 s, as
     * with digit keys.
     */
    fun buscarnbut(view:View){
        panelnumero.text=findViewById<EditText>(R.id.camponumeroedit).text
        handlernumero.postDelayed(runnablenumero, 2000)
    }


    /**
     * Maps the digit key codes 0 to 9 to their character; any other key gives "", which onKeyUp
     * treats as not a digit.
     */
    fun checknumber(keyCode:Int):String{
        if (keyCode==KeyEvent.KEYCODE_1) {
            return "1"
        }else if (keyCode==KeyEvent.KEYCODE_2) {
            return "2"
        }else if (keyCode==KeyEvent.KEYCODE_3) {
            return "3"
        }else if (keyCode==KeyEvent.KEYCODE_4) {
            return "4"
        }else if (keyCode==KeyEvent.KEYCODE_5) {
            return "5"
        }else if (keyCode==KeyEvent.KEYCODE_6) {
            return "6"
        }else if (keyCode==KeyEvent.KEYCODE_7) {
            return "7"
        }else if (keyCode==KeyEvent.KEYCODE_8) {
            return "8"
        }else if (keyCode==KeyEvent.KEYCODE_9) {
            return "9"
        }else if (keyCode==KeyEvent.KEYCODE_0) {
            return "0"
        }else{
            return ""
        }
    }
}
