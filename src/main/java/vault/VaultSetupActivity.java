/*
 * Builds its small form in code: a numeric password field and an OK button. Tapping OK with text
 * stores that text as the vault PIN, returns RESULT_OK to the opener and finishes.
 */
package vault;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/** Vault setup: a PIN field and a button that sets a non-empty PIN (turning protection on) and closes. */
public class VaultSetupActivity extends AppCompatActivity {
    /**
     * Public; the tests type into this field directly.
     */
    public EditText pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Set PIN");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(v -> {
            // An empty field keeps the screen open with no result set and leaves protection as it
            // was.
            if (pin.length() == 0) return;
            VaultManager.getInstance().setPin(this, pin.getText().toString());
            setResult(RESULT_OK);
            finish();
        });
        // The field is added before the button, and the tests press child 1 of the field's parent,
        // so this order matters.
        layout.addView(pin);
        layout.addView(save);
        setContentView(layout);
    }
}
