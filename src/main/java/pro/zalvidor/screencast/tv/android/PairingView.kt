/*
 * Builds a single full-screen layout in code once, in init, then exposes setters the caller drives
 * to refresh it. The view tree is a vertical column: a title, instructions, a row with the PIN and
 * countdown beside a QR image, the address line, the status line and a manual-entry row. The views
 * that change later are kept as fields. setPin redraws the QR image, while setSecondsLeft rewrites
 * only the countdown. The connect button passes the raw field text to the onManualConnect
 * callback.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The home screen of the TV receiver. It shows:
 *
 * - a PIN for manual entry and a QR code encoding the pairing link;
 * - the PIN countdown;
 * - the TV's current address(es);
 * - the connection status;
 * - fields for entering the computer's address and code by hand.
 */
class PairingView(
    context: Context,
    private val onManualConnect: (host: String, room: String) -> Unit,
) : FrameLayout(context) {

    /**
     * These are fields rather than locals in init so that setPin, setAddresses, setStatus and
     * prefill can update them after the layout exists.
     */
    private val pinText = TextView(context)
    private val ttlText = TextView(context)
    private val qrImage = ImageView(context)
    private val addressText = TextView(context)
    private val statusText = TextView(context)
    private val hostField = EditText(context)
    private val roomField = EditText(context)
    private val connectButton = Button(context)

    init {
        setBackgroundColor(Color.parseColor("#0B0D12"))

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(48), dp(32), dp(48), dp(32))
        }

        root.addView(title("ScreenCast", 34f, Color.WHITE))
        // The cast holds because title() always assigns LinearLayout.LayoutParams, and the bottom
        // margin separates the instructions from the code row.
        root.addView(
            title(
                "Откройте ScreenCast на компьютере, найдите этот телевизор " +
                    "и подтвердите код. Или введите адрес компьютера вручную.",
                17f,
                Color.parseColor("#9AA4B2"),
            ).apply { (layoutParams as LinearLayout.LayoutParams).bottomMargin = dp(20) },
        )

        // PIN + QR side by side.
        val codeRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val pinColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the PIN column take all the width left over after the
            // fixed 180dp QR image.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        pinText.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 64f)
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
            setTextColor(Color.WHITE)
            letterSpacing = 0.2f
        }
        ttlText.apply {
            textSize = 15f
            setTextColor(Color.parseColor("#9AA4B2"))
        }
        pinColumn.addView(pinText)
        pinColumn.addView(ttlText)
        codeRow.addView(pinColumn)

        qrImage.layoutParams = LinearLayout.LayoutParams(dp(180), dp(180))
        qrImage.setBackgroundColor(Color.WHITE)
        qrImage.setPadding(dp(6), dp(6), dp(6), dp(6))
        codeRow.addView(qrImage)
        root.addView(codeRow)

        addressText.apply {
            textSize = 15f
            setTextColor(Color.parseColor("#9AA4B2"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) }
        }
        root.addView(addressText)

        statusText.apply {
            textSize = 17f
            setTextColor(Color.parseColor("#9AA4B2"))
            setPadding(0, dp(10), 0, dp(10))
        }
        root.addView(statusText)

        // Manual entry of the computer's address and code.
        val manual = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        manual.addView(field(hostField, "Адрес ПК", InputType.TYPE_CLASS_TEXT, dp(260)))
        manual.addView(field(roomField, "Код", InputType.TYPE_CLASS_NUMBER, dp(140)))
        connectButton.apply {
            text = "Подключиться"
            isFocusable = true
            setTextColor(Color.WHITE)
            background = pill("#2A5DB0")
            // Reads both fields at click time and passes their text as typed, untrimmed and
            // possibly empty, to the callback.
            setOnClickListener { onManualConnect(hostField.text.toString(), roomField.text.toString()) }
            // Swaps to a lighter pill while focused, so D-pad focus on the button is visible.
            setOnFocusChangeListener { _, focused -> background = pill(if (focused) "#3A72D0" else "#2A5DB0") }
        }
        manual.addView(connectButton)
        root.addView(manual)

        addView(root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    /** Put D-pad focus on the connect button. */
    fun focusFirst() {
        connectButton.requestFocus()
    }

    /**
     * Call this when a new PIN arrives. It sets the PIN, restarts the countdown text and
     * re-renders the QR from link on every call, so per-second updates go through setSecondsLeft
     * instead.
     */
    fun setPin(pin: String, secondsLeft: Int, link: String) {
        pinText.text = pin
        ttlText.text = "код действует ещё $secondsLeft с"
        // The bitmap is requested at 168dp, which is the 180dp image box minus 6dp padding on each
        // side (180 - 2 × 6).
        qrImage.setImageBitmap(qrBitmap(link, dp(168)))
    }

    /** Called each second to tick the countdown without re-rendering the QR code. */
    fun setSecondsLeft(seconds: Int) {
        // This wording must match the countdown text in setPin, since both write to the same view.
        ttlText.text = "код действует ещё $seconds с"
    }

    fun setAddresses(addresses: List<String>) {
        // An empty list shows a fallback that points to manual entry. Otherwise all addresses are
        // joined on one line, so two entries appear as "a, b".
        addressText.text = if (addresses.isEmpty()) {
            "Адрес телевизора не определён — используйте ручной ввод."
        } else {
            "Адрес телевизора: " + addresses.joinToString(", ")
        }
    }

    fun setStatus(text: String, level: StatusLevel = StatusLevel.INFO) {
        statusText.text = text
        // Each level maps to a fixed color, and an omitted level defaults to INFO, the same grey
        // used for the other secondary text.
        statusText.setTextColor(
            when (level) {
                StatusLevel.INFO -> Color.parseColor("#9AA4B2")
                StatusLevel.WARN -> Color.parseColor("#FFD479")
                StatusLevel.BAD -> Color.parseColor("#FF9A92")
            },
        )
    }

    fun prefill(host: String, room: String) {
        hostField.setText(host)
        roomField.setText(room)
    }

    /**
     * Configures the given EditText in place and returns that same instance, so hostField and
     * roomField still refer to the views placed in the row.
     */
    private fun field(view: EditText, hintText: String, type: Int, width: Int): View {
        view.apply {
            hint = hintText
            inputType = type
            setSingleLine(true)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#78808C"))
            textSize = 17f
            background = pill("#141821")
            setPadding(dp(12), dp(10), dp(12), dp(10))
            isFocusable = true
            // Keep the on-screen keyboard hidden until the field is clicked.
            setShowSoftInputOnFocus(false)
            setOnFocusChangeListener { _, focused -> background = pill(if (focused) "#1A2130" else "#141821") }
            setOnClickListener {
                // Focus is taken first so that showSoftInput targets the field that now holds
                // focus.
                requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        view.layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            rightMargin = dp(12)
        }
        return view
    }

    private fun title(text: String, sizeSp: Float, color: Int): TextView = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        // Always assigns full-width LinearLayout.LayoutParams, which callers rely on when they
        // cast to adjust margins.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun pill(color: String): GradientDrawable = GradientDrawable().apply {
        setColor(Color.parseColor(color))
        // Each call builds a new drawable with 8dp corners, so the focus listeners replace the
        // background outright.
        cornerRadius = dp(8).toFloat()
    }

    /**
     * Converts dp to pixels using the display density and truncates the result. At density 1.5,
     * dp(6) is 9 and dp(180) is 270; at 1.33, dp(6) is 7.98, cut to 7.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}

/** The QR code of [text] as a [size]×[size] black-on-white bitmap, encoded with ZXing. */
fun qrBitmap(text: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 0))
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
