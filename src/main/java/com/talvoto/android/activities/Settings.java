/*
 * Shows a settings screen and keeps each control in step with a value stored through
 * SaveSharedPreference. For each setting, onCreate first reads the stored value and sets the
 * control, and only then attaches the control's listener, so restoring a control never writes its
 * preference back. The ECG grid box, the auto-pair switch and the two zoom bars, with their plus
 * and minus buttons, each save on change. The HF, ECG and PCG color labels each open a dialog
 * built on the same twelve-swatch grid; the dialog stages the tapped color resource id in an
 * activity field and saves it only from its Set button. Pressing back always leads to
 * GraphNewActivity.
 */
package com.talvoto.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talvoto.android.R;
import com.talvoto.android.helper.SaveSharedPreference;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Settings screen for auto-pairing, the ECG grid, ECG and PCG zoom, and the PCG, ECG and HF
 * colors. Every choice is written to SaveSharedPreference as soon as it is made, as a string
 * (the auto-pair switch as a boolean), except the colors, which are written only when a color
 * dialog's Set button is pressed.
 */
public class Settings extends AppCompatActivity {

    /**
     * tvColorPCG, tvColorHF and tvColorECG open the color pickers and are repainted with the
     * chosen color. tvSelectedPCGColor and tvSelectedECGColor have no listener; they are only
     * repainted, together with their label, from onCreate and from the matching Set button.
     */
    TextView tvColorPCG, tvColorHF, tvColorECG, tvSelectedPCGColor, tvSelectedECGColor, spRecTime;
    /**
     * Holds the activity itself. The anonymous listeners use this field because inside them `this`
     * would be the listener, not the activity.
     */
    Context context;
    LinearLayout llAddDevice,llEditDoctor, llEditPaitent, llRectime;
    Switch swMPA, swtAuto;
    SeekBar seekbarPCG;
    ImageView imgPCGMinus, imgPCGPlus, imgECGPlus, imgECGMinus;
    /**
     * Staged color choices for the open picker. Each holds an R.color resource id, not a resolved
     * ARGB value. A picker reloads its field from the preference every time it opens and writes it
     * out only from Set, so one field can serve any number of openings.
     */
    int PCGColor, HFColor, ECGColor;
    SeekBar seekbarECG;
    EditText etDuration1, etDuration2;
    CheckBox cbECG;
    RadioButton rb10Sec, rb5Sec;

    /**
     * Wires every control in the same order per setting: look up the view, set it from the stored
     * value, then attach the listener. setContentView has to come first, or every findViewById
     * below returns null and the first call on a view throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Set before any preference call or listener below, since every one of them passes
        // context.
        context = this;

        // All lookups target the activity_settings layout. An id absent from that layout gives
        // null, which fails at the first method call on that view.
        tvColorPCG = findViewById(R.id.tvColorPCG);
        tvColorHF = findViewById(R.id.tvColorHF);
        tvColorECG = findViewById(R.id.tvColorECG);
        tvSelectedPCGColor = findViewById(R.id.tvSelectedPCGColor);
        tvSelectedECGColor = findViewById(R.id.tvSelectedECGColor);
        cbECG = findViewById(R.id.cbECG);
        imgPCGMinus = findViewById(R.id.imgPCGMinus);
        imgPCGPlus = findViewById(R.id.imgPCGPlus);
        imgECGMinus = findViewById(R.id.imgECGMinus);
        imgECGPlus = findViewById(R.id.imgECGPlus);
        seekbarPCG = findViewById(R.id.seekbarPCG);
        seekbarECG = findViewById(R.id.seekbarECG);
        swtAuto = findViewById(R.id.swtAuto);

        // Logs the auto-pair preference at error level through the Sentry logcat adapter. It only
        // reads and changes nothing; the switch state comes from the separate disable flag read
        // just below.
        SentryLogcatAdapter.e("Talvoto","Auto Pair :"+ SaveSharedPreference.getPrefAutoPair(context));
        // A checked switch stands for a true disable flag, so with the flag set the switch starts
        // on, and with it false the switch starts off.
        if(SaveSharedPreference.getIsDisableAutoPair(context)){
            swtAuto.setChecked(true);
        }else{
            swtAuto.setChecked(false);
        }

        // A click listener rather than a checked-change listener, so the setChecked calls above
        // never trigger a write. onClick runs after the switch has toggled, so isChecked already
        // reads the new state. Example: tapping an off switch makes isChecked true and stores
        // true.
        swtAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the switch's own preference is written; the auto-pair preference keeps the
                // default stethoscope's address.
                if (swtAuto.isChecked()) {
                    SaveSharedPreference.setIsDisableAutoPair(context, true);
                } else {
                    SaveSharedPreference.setIsDisableAutoPair(context, false);
                }
            }
        });

        // The box starts ticked when the stored grid value is empty or "0", and unticked for any
        // other text. An empty value therefore counts the same as "0".
        if (SaveSharedPreference.getPrefEcgGrid(context).equalsIgnoreCase("") ||
                SaveSharedPreference.getPrefEcgGrid(context).equalsIgnoreCase("0")) {
            cbECG.setChecked(true);
        } else {
            cbECG.setChecked(false);
        }

        // Ticking stores "0" and unticking stores "1", the two values the check above reads.
        // Example: untick, leave and come back: the stored "1" is neither empty nor "0", so the
        // box starts unticked.
        cbECG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbECG.isChecked()) {
                    SaveSharedPreference.setPrefEcgGrid(context, "0");
                } else {
                    SaveSharedPreference.setPrefEcgGrid(context, "1");
                }
            }
        });


        // The bar has exactly three positions: -1, 0 and 1. Both the bar and the plus and minus
        // buttons below keep the ECG zoom inside that range.
        seekbarECG.setMin(-1);
        seekbarECG.setMax(1);
        // An empty value starts the bar at the middle position 0. Any other value must be decimal
        // integer text, or parseInt throws NumberFormatException out of onCreate. A number outside
        // the range is clamped by the bar; for example, "3" shows as 1.
        if (SaveSharedPreference.getPrefEcgZoom(context).equalsIgnoreCase("")) {
            seekbarECG.setProgress(0);
        } else {
            seekbarECG.setProgress(Integer.parseInt(SaveSharedPreference.getPrefEcgZoom(context)));
        }
        // Attached after the restore above, so setting the initial progress does not rewrite the
        // preference. It fires for drags and for the buttons' setProgress calls whenever the
        // progress actually changes, and stores i as text; for example, -1 is saved as "-1".
        seekbarECG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SaveSharedPreference.setPrefEcgZoom(context, i + "");
            }

            // Nothing happens at the start or end of a drag, because onProgressChanged has already
            // saved every intermediate position.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Plus steps one position toward 1 and holds at 1. Example: from 0 it sets 1, which also
        // fires onProgressChanged. At 1 the progress does not change, so no change event fires and
        // only the explicit save below runs.
        imgECGPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seekbarECG.getProgress() == 1) {
                    seekbarECG.setProgress(1);
                } else {
                    seekbarECG.setProgress(seekbarECG.getProgress() + 1);
                }
                // Saves the position shown after the step, so the preference matches the bar even
                // when the step was blocked at the top.
                SaveSharedPreference.setPrefEcgZoom(context, seekbarECG.getProgress() + "");
            }
        });

        // Minus mirrors plus: it steps toward -1 and holds there. Example: from 1, two taps give 0
        // and then -1, and a third tap leaves -1 in place.
        imgECGMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seekbarECG.getProgress() == -1) {
                    seekbarECG.setProgress(-1);
                } else {
                    seekbarECG.setProgress(seekbarECG.getProgress() - 1);
                }
                // The same explicit save as in plus, so the bottom limit also ends with the
                // preference equal to the bar.
                SaveSharedPreference.setPrefEcgZoom(context, seekbarECG.getProgress() + "");
            }
        });

        // The same three-position scheme as the ECG bar, kept in the separate PCG zoom preference.
        // Changing one bar never touches the other's value.
        seekbarPCG.setMin(-1);
        seekbarPCG.setMax(1);
        // Same restore rules as the ECG zoom: empty gives 0, non-numeric text makes parseInt
        // throw, and out-of-range numbers are clamped into -1..1.
        if (SaveSharedPreference.getPrefPcgZoom(context).equalsIgnoreCase("")) {
            seekbarPCG.setProgress(0);
        } else {
            seekbarPCG.setProgress(Integer.parseInt(SaveSharedPreference.getPrefPcgZoom(context)));
        }
        // Attached only after the restore, like the ECG listener, so opening the screen writes
        // nothing to the PCG zoom.
        seekbarPCG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SaveSharedPreference.setPrefPcgZoom(context, i + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Steps the PCG bar one position up and holds at 1. Its own save below covers the case
        // where the bar does not move and no change event fires.
        imgPCGPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seekbarPCG.getProgress() == 1) {
                    seekbarPCG.setProgress(1);
                } else {
                    seekbarPCG.setProgress(seekbarPCG.getProgress() + 1);
                }
                SaveSharedPreference.setPrefPcgZoom(context, seekbarPCG.getProgress() + "");
            }
        });

        // Steps the PCG bar one position down and holds at -1, then saves the position shown.
        imgPCGMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seekbarPCG.getProgress() == -1) {
                    seekbarPCG.setProgress(-1);
                } else {
                    seekbarPCG.setProgress(seekbarPCG.getProgress() - 1);
                }
                SaveSharedPreference.setPrefPcgZoom(context, seekbarPCG.getProgress() + "");
            }
        });

        // Color preferences give an R.color resource id as decimal text, and getColor resolves
        // that id to the actual color. An empty value, which is also what a color this build lacks
        // reads as, falls back to R.color.hs_color for PCG.
        if (SaveSharedPreference.getPrefPcgColor(context).equalsIgnoreCase("")) {
            tvColorPCG.setBackgroundColor(getColor(R.color.hs_color));
            tvSelectedPCGColor.setBackgroundColor(getColor(R.color.hs_color));
        } else {
            // The stored text is read and parsed once for each of the two views, so both get the
            // same color. Text that is not a decimal integer throws NumberFormatException here,
            // and a number that is not a color resource id makes getColor throw
            // Resources.NotFoundException.
            tvColorPCG.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefPcgColor(context))));
            tvSelectedPCGColor.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefPcgColor(context))));
        }
        // ECG follows the same rule with R.color.ecgColor as the fallback, and likewise paints
        // both its label and its selected-color view.
        if (SaveSharedPreference.getPrefEcgColor(context).equalsIgnoreCase("")) {
            tvColorECG.setBackgroundColor(getColor(R.color.ecgColor));
            tvSelectedECGColor.setBackgroundColor(getColor(R.color.ecgColor));

        } else {
            tvColorECG.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefEcgColor(context))));
            tvSelectedECGColor.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefEcgColor(context))));
        }

        // HF has one label and no selected-color view. With nothing stored it is painted from
        // R.color.orange.
        if (SaveSharedPreference.getPrefHFColor(context).equalsIgnoreCase("")) {
            tvColorHF.setBackgroundColor(getColor(R.color.orange));
        } else {
            tvColorHF.setBackgroundColor(getColor(Integer.parseInt(SaveSharedPreference.getPrefHFColor(context))));
        }

        // Each tap builds a new dialog and inflates a new grid, so swatch listeners and check
        // marks from an earlier opening never carry over. Only the HFColor field is shared between
        // openings.
        tvColorHF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Select Color");
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated with no parent, so the root's layout attributes from the XML are
                // dropped, and the dialog lays the grid out once setView adds it.
                View colorGridView = inflater.inflate(R.layout.color_grid, null);

                // The twelve frames are the tap targets. Frame N stands for R.color.colorN in the
                // handlers below.
                FrameLayout flColor1 = colorGridView.findViewById(R.id.flColor1);
                FrameLayout flColor2 = colorGridView.findViewById(R.id.flColor2);
                FrameLayout flColor3 = colorGridView.findViewById(R.id.flColor3);
                FrameLayout flColor4 = colorGridView.findViewById(R.id.flColor4);
                FrameLayout flColor5 = colorGridView.findViewById(R.id.flColor5);
                FrameLayout flColor6 = colorGridView.findViewById(R.id.flColor6);
                FrameLayout flColor7 = colorGridView.findViewById(R.id.flColor7);
                FrameLayout flColor8 = colorGridView.findViewById(R.id.flColor8);
                FrameLayout flColor9 = colorGridView.findViewById(R.id.flColor9);
                FrameLayout flColor10 = colorGridView.findViewById(R.id.flColor10);
                FrameLayout flColor11 = colorGridView.findViewById(R.id.flColor11);
                FrameLayout flColor12 = colorGridView.findViewById(R.id.flColor12);

                // The twelve images are check marks, one over each frame. The code below keeps at
                // most one of them visible at a time.
                ImageView imgColor1 = colorGridView.findViewById(R.id.imgColor1);
                ImageView imgColor2 = colorGridView.findViewById(R.id.imgColor2);
                ImageView imgColor3 = colorGridView.findViewById(R.id.imgColor3);
                ImageView imgColor4 = colorGridView.findViewById(R.id.imgColor4);
                ImageView imgColor5 = colorGridView.findViewById(R.id.imgColor5);
                ImageView imgColor6 = colorGridView.findViewById(R.id.imgColor6);
                ImageView imgColor7 = colorGridView.findViewById(R.id.imgColor7);
                ImageView imgColor8 = colorGridView.findViewById(R.id.imgColor8);
                ImageView imgColor9 = colorGridView.findViewById(R.id.imgColor9);
                ImageView imgColor10 = colorGridView.findViewById(R.id.imgColor10);
                ImageView imgColor11 = colorGridView.findViewById(R.id.imgColor11);
                ImageView imgColor12 = colorGridView.findViewById(R.id.imgColor12);

                // Reloads the staged choice on every opening, so a swatch tapped before an earlier
                // Cancel is forgotten. With nothing stored it stages R.color.color3, and that is
                // what Set saves if no swatch is tapped; onCreate painted the label itself from
                // R.color.orange.
                if (SaveSharedPreference.getPrefHFColor(context).equalsIgnoreCase("")) {
                    HFColor = R.color.color3;
                } else {
                    HFColor = Integer.parseInt(SaveSharedPreference.getPrefHFColor(context));
                }

                // Hides every mark first, so the matching chain below can show exactly one, or
                // none.
                imgColor1.setVisibility(View.GONE);
                imgColor2.setVisibility(View.GONE);
                imgColor3.setVisibility(View.GONE);
                imgColor4.setVisibility(View.GONE);
                imgColor5.setVisibility(View.GONE);
                imgColor6.setVisibility(View.GONE);
                imgColor7.setVisibility(View.GONE);
                imgColor8.setVisibility(View.GONE);
                imgColor9.setVisibility(View.GONE);
                imgColor10.setVisibility(View.GONE);
                imgColor11.setVisibility(View.GONE);
                imgColor12.setVisibility(View.GONE);

                // Marks the swatch whose id equals the staged one. Resource ids are distinct ints,
                // so at most one branch matches. An id outside color1 to color12 leaves every mark
                // hidden, and pressing Set would then save that id back unchanged.
                if (HFColor == R.color.color1) {
                    imgColor1.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color2) {
                    imgColor2.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color3) {
                    imgColor3.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color4) {
                    imgColor4.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color5) {
                    imgColor5.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color6) {
                    imgColor6.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color7) {
                    imgColor7.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color8) {
                    imgColor8.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color9) {
                    imgColor9.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color10) {
                    imgColor10.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color11) {
                    imgColor11.setVisibility(View.VISIBLE);
                } else if (HFColor == R.color.color12) {
                    imgColor12.setVisibility(View.VISIBLE);
                }

                // Every swatch handler has the same two steps: hide all twelve marks, then show
                // its own mark and stage its id. Nothing is saved here. Example: tapping swatch 2
                // and then swatch 7 leaves only imgColor7 visible and HFColor at R.color.color7.
                flColor1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);
                        imgColor1.setVisibility(View.VISIBLE);
                        HFColor = R.color.color1;
                    }
                });

                // Clears all marks, not just the previous one, because a handler cannot know which
                // mark was showing.
                flColor2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor2.setVisibility(View.VISIBLE);
                        HFColor = R.color.color2;
                    }
                });

                // With no HF color stored, tapping swatch 3 only re-marks the default that was
                // already staged when the dialog opened.
                flColor3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor3.setVisibility(View.VISIBLE);
                        HFColor = R.color.color3;
                    }
                });
                // Re-tapping the swatch that is already marked hides and reshows the same mark and
                // restages the same id, so the state does not change.
                flColor4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor4.setVisibility(View.VISIBLE);
                        HFColor = R.color.color4;
                    }
                });
                // Like the other handlers, this one writes only the HFColor field, so the ECG and
                // PCG choices are untouched.
                flColor5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor5.setVisibility(View.VISIBLE);
                        HFColor = R.color.color5;
                    }
                });
                flColor6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor6.setVisibility(View.VISIBLE);
                        HFColor = R.color.color6;
                    }
                });
                flColor7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor7.setVisibility(View.VISIBLE);
                        HFColor = R.color.color7;
                    }
                });
                flColor8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor8.setVisibility(View.VISIBLE);
                        HFColor = R.color.color8;
                    }
                });
                flColor9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor9.setVisibility(View.VISIBLE);
                        HFColor = R.color.color9;
                    }
                });

                // Swatch 10 and the later swatches follow the same pattern; their ids are the last
                // three tested in the matching chain above.
                flColor10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor10.setVisibility(View.VISIBLE);
                        HFColor = R.color.color10;
                    }
                });
                flColor11.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor11.setVisibility(View.VISIBLE);
                        HFColor = R.color.color11;
                    }
                });
                // The last swatch. The grid has twelve frames, matching the twelve ids color1 to
                // color12 that the chain above tests.
                flColor12.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor12.setVisibility(View.VISIBLE);
                        HFColor = R.color.color12;
                    }
                });

                // The grid becomes the dialog's body. Both buttons are set before show, so they
                // are present when the dialog appears.
                alertDialog.setView(colorGridView);
                // Set is the only place the HF color is saved. The staged id is stored as its
                // decimal text, which onCreate and the next opening parse back, and the label is
                // repainted at once so it matches without reopening the screen.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Set",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SaveSharedPreference.setPrefHFColor(context, HFColor + "");
                                tvColorHF.setBackgroundColor(getColor(HFColor));
                            }
                        });
                // Cancel saves nothing and leaves the label as it was. HFColor may still hold the
                // tapped id, but the next opening reloads it from the preference.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                // show returns right away; the swatch handlers and the button handlers run later
                // on the main thread as the user taps.
                alertDialog.show();
            }
        });

        // ECG picker: the same flow as the HF picker, but the choice is staged in ECGColor and Set
        // repaints two views.
        tvColorECG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Select Color");
                LayoutInflater inflater = LayoutInflater.from(context);
                // A fresh grid for each opening, as in the HF picker, so this dialog's marks are
                // independent of the other pickers.
                View colorGridView = inflater.inflate(R.layout.color_grid, null);

                FrameLayout flColor1 = colorGridView.findViewById(R.id.flColor1);
                FrameLayout flColor2 = colorGridView.findViewById(R.id.flColor2);
                FrameLayout flColor3 = colorGridView.findViewById(R.id.flColor3);
                FrameLayout flColor4 = colorGridView.findViewById(R.id.flColor4);
                FrameLayout flColor5 = colorGridView.findViewById(R.id.flColor5);
                FrameLayout flColor6 = colorGridView.findViewById(R.id.flColor6);
                FrameLayout flColor7 = colorGridView.findViewById(R.id.flColor7);
                FrameLayout flColor8 = colorGridView.findViewById(R.id.flColor8);
                FrameLayout flColor9 = colorGridView.findViewById(R.id.flColor9);
                FrameLayout flColor10 = colorGridView.findViewById(R.id.flColor10);
                FrameLayout flColor11 = colorGridView.findViewById(R.id.flColor11);
                FrameLayout flColor12 = colorGridView.findViewById(R.id.flColor12);

                ImageView imgColor1 = colorGridView.findViewById(R.id.imgColor1);
                ImageView imgColor2 = colorGridView.findViewById(R.id.imgColor2);
                ImageView imgColor3 = colorGridView.findViewById(R.id.imgColor3);
                ImageView imgColor4 = colorGridView.findViewById(R.id.imgColor4);
                ImageView imgColor5 = colorGridView.findViewById(R.id.imgColor5);
                ImageView imgColor6 = colorGridView.findViewById(R.id.imgColor6);
                ImageView imgColor7 = colorGridView.findViewById(R.id.imgColor7);
                ImageView imgColor8 = colorGridView.findViewById(R.id.imgColor8);
                ImageView imgColor9 = colorGridView.findViewById(R.id.imgColor9);
                ImageView imgColor10 = colorGridView.findViewById(R.id.imgColor10);
                ImageView imgColor11 = colorGridView.findViewById(R.id.imgColor11);
                ImageView imgColor12 = colorGridView.findViewById(R.id.imgColor12);

                // With no ECG color stored it stages R.color.color12, while onCreate painted the
                // labels from R.color.ecgColor. Pressing Set without tapping a swatch therefore
                // stores color12.
                if (SaveSharedPreference.getPrefEcgColor(context).equalsIgnoreCase("")) {
                    ECGColor = R.color.color12;
                } else {
                    ECGColor = Integer.parseInt(SaveSharedPreference.getPrefEcgColor(context));
                }
                // Hide all marks, then mark one, as in the HF picker; only the field being
                // compared differs.
                imgColor1.setVisibility(View.GONE);
                imgColor2.setVisibility(View.GONE);
                imgColor3.setVisibility(View.GONE);
                imgColor4.setVisibility(View.GONE);
                imgColor5.setVisibility(View.GONE);
                imgColor6.setVisibility(View.GONE);
                imgColor7.setVisibility(View.GONE);
                imgColor8.setVisibility(View.GONE);
                imgColor9.setVisibility(View.GONE);
                imgColor10.setVisibility(View.GONE);
                imgColor11.setVisibility(View.GONE);
                imgColor12.setVisibility(View.GONE);

                // The first id that equals ECGColor gets its mark. A stored id outside the twelve
                // leaves the grid unmarked.
                if (ECGColor == R.color.color1) {
                    imgColor1.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color2) {
                    imgColor2.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color3) {
                    imgColor3.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color4) {
                    imgColor4.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color5) {
                    imgColor5.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color6) {
                    imgColor6.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color7) {
                    imgColor7.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color8) {
                    imgColor8.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color9) {
                    imgColor9.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color10) {
                    imgColor10.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color11) {
                    imgColor11.setVisibility(View.VISIBLE);
                } else if (ECGColor == R.color.color12) {
                    imgColor12.setVisibility(View.VISIBLE);
                }

                // These handlers write ECGColor, not HFColor, so a choice here never disturbs the
                // HF picker's staged value.
                flColor1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor1.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color1;
                    }
                });

                flColor2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor2.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color2;
                    }
                });

                // Each handler still clears all twelve marks before showing its own, so the grid
                // never shows two choices at once.
                flColor3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor3.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color3;
                    }
                });
                flColor4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor4.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color4;
                    }
                });
                flColor5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor5.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color5;
                    }
                });
                flColor6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor6.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color6;
                    }
                });
                flColor7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor7.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color7;
                    }
                });
                flColor8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor8.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color8;
                    }
                });
                flColor9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor9.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color9;
                    }
                });

                // As in every handler, tapping only stages the id; the ECG preference stays as it
                // was until Set.
                flColor10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor10.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color10;
                    }
                });
                flColor11.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor11.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color11;
                    }
                });
                // Tapping the last swatch stages color12, the same id staged by default when no
                // ECG color is stored.
                flColor12.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor12.setVisibility(View.VISIBLE);
                        ECGColor = R.color.color12;
                    }
                });

                alertDialog.setView(colorGridView);
                // Saves to the ECG preference and repaints both tvSelectedECGColor and tvColorECG,
                // the same pair that onCreate paints, so the two views always show the same color.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Set",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SaveSharedPreference.setPrefEcgColor(context, ECGColor + "");
                                tvSelectedECGColor.setBackgroundColor(getColor(ECGColor));
                                tvColorECG.setBackgroundColor(getColor(ECGColor));
                            }
                        });

                // Cancel saves nothing. ECGColor is replaced from the preference the next time the
                // picker opens.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                // The dialog appears after this listener returns; its buttons act later on the
                // main thread.
                alertDialog.show();
            }
        });

        // PCG picker: the same flow again, with the choice staged in PCGColor and saved to the PCG
        // color preference.
        tvColorPCG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Select Color");
                LayoutInflater inflater = LayoutInflater.from(context);
                // A fresh grid for each opening, so marks and handlers from the other pickers or
                // earlier openings play no part.
                View colorGridView = inflater.inflate(R.layout.color_grid, null);

                FrameLayout flColor1 = colorGridView.findViewById(R.id.flColor1);
                FrameLayout flColor2 = colorGridView.findViewById(R.id.flColor2);
                FrameLayout flColor3 = colorGridView.findViewById(R.id.flColor3);
                FrameLayout flColor4 = colorGridView.findViewById(R.id.flColor4);
                FrameLayout flColor5 = colorGridView.findViewById(R.id.flColor5);
                FrameLayout flColor6 = colorGridView.findViewById(R.id.flColor6);
                FrameLayout flColor7 = colorGridView.findViewById(R.id.flColor7);
                FrameLayout flColor8 = colorGridView.findViewById(R.id.flColor8);
                FrameLayout flColor9 = colorGridView.findViewById(R.id.flColor9);
                FrameLayout flColor10 = colorGridView.findViewById(R.id.flColor10);
                FrameLayout flColor11 = colorGridView.findViewById(R.id.flColor11);
                FrameLayout flColor12 = colorGridView.findViewById(R.id.flColor12);

                ImageView imgColor1 = colorGridView.findViewById(R.id.imgColor1);
                ImageView imgColor2 = colorGridView.findViewById(R.id.imgColor2);
                ImageView imgColor3 = colorGridView.findViewById(R.id.imgColor3);
                ImageView imgColor4 = colorGridView.findViewById(R.id.imgColor4);
                ImageView imgColor5 = colorGridView.findViewById(R.id.imgColor5);
                ImageView imgColor6 = colorGridView.findViewById(R.id.imgColor6);
                ImageView imgColor7 = colorGridView.findViewById(R.id.imgColor7);
                ImageView imgColor8 = colorGridView.findViewById(R.id.imgColor8);
                ImageView imgColor9 = colorGridView.findViewById(R.id.imgColor9);
                ImageView imgColor10 = colorGridView.findViewById(R.id.imgColor10);
                ImageView imgColor11 = colorGridView.findViewById(R.id.imgColor11);
                ImageView imgColor12 = colorGridView.findViewById(R.id.imgColor12);

                // With no PCG color stored it stages R.color.color4, while onCreate painted the
                // labels from R.color.hs_color. A bare Set then stores color4.
                if (SaveSharedPreference.getPrefPcgColor(context).equalsIgnoreCase("")) {
                    PCGColor = R.color.color4;
                } else {
                    PCGColor = Integer.parseInt(SaveSharedPreference.getPrefPcgColor(context));
                }

                // Hides every mark so the chain below can show the one staged id.
                imgColor1.setVisibility(View.GONE);
                imgColor2.setVisibility(View.GONE);
                imgColor3.setVisibility(View.GONE);
                imgColor4.setVisibility(View.GONE);
                imgColor5.setVisibility(View.GONE);
                imgColor6.setVisibility(View.GONE);
                imgColor7.setVisibility(View.GONE);
                imgColor8.setVisibility(View.GONE);
                imgColor9.setVisibility(View.GONE);
                imgColor10.setVisibility(View.GONE);
                imgColor11.setVisibility(View.GONE);
                imgColor12.setVisibility(View.GONE);

                // The first equal id is marked. An unknown id leaves the grid unmarked, and Set
                // keeps it as stored.
                if (PCGColor == R.color.color1) {
                    imgColor1.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color2) {
                    imgColor2.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color3) {
                    imgColor3.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color4) {
                    imgColor4.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color5) {
                    imgColor5.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color6) {
                    imgColor6.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color7) {
                    imgColor7.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color8) {
                    imgColor8.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color9) {
                    imgColor9.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color10) {
                    imgColor10.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color11) {
                    imgColor11.setVisibility(View.VISIBLE);
                } else if (PCGColor == R.color.color12) {
                    imgColor12.setVisibility(View.VISIBLE);
                }

                // These handlers write PCGColor only, so the HF and ECG staged values stay as they
                // were.
                flColor1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor1.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color1;
                    }
                });

                flColor2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor2.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color2;
                    }
                });

                flColor3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor3.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color3;
                    }
                });

                // Swatch 4 stages the PCG default id; with nothing stored, tapping it repeats the
                // state the dialog opened with.
                flColor4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor4.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color4;
                    }
                });
                flColor5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor5.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color5;
                    }
                });
                flColor6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor6.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color6;
                    }
                });
                flColor7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor7.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color7;
                    }
                });
                flColor8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor8.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color8;
                    }
                });
                flColor9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor9.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color9;
                    }
                });

                // As elsewhere, the tapped id is only staged; nothing reaches the preference until
                // Set.
                flColor10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor10.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color10;
                    }
                });
                flColor11.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor11.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color11;
                    }
                });
                // The last swatch stages color12, the final id in the matching chain above.
                flColor12.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imgColor1.setVisibility(View.GONE);
                        imgColor2.setVisibility(View.GONE);
                        imgColor3.setVisibility(View.GONE);
                        imgColor4.setVisibility(View.GONE);
                        imgColor5.setVisibility(View.GONE);
                        imgColor6.setVisibility(View.GONE);
                        imgColor7.setVisibility(View.GONE);
                        imgColor8.setVisibility(View.GONE);
                        imgColor9.setVisibility(View.GONE);
                        imgColor10.setVisibility(View.GONE);
                        imgColor11.setVisibility(View.GONE);
                        imgColor12.setVisibility(View.GONE);

                        imgColor12.setVisibility(View.VISIBLE);
                        PCGColor = R.color.color12;
                    }
                });

                alertDialog.setView(colorGridView);
                // Saves the staged id as decimal text to the PCG color preference and repaints
                // both PCG views, matching what onCreate paints from the same preference.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Set",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SaveSharedPreference.setPrefPcgColor(context, PCGColor + "");
                                tvSelectedPCGColor.setBackgroundColor(getColor(PCGColor));
                                tvColorPCG.setBackgroundColor(getColor(PCGColor));
                            }
                        });
                // Cancel saves nothing. PCGColor is reloaded from the preference the next time the
                // picker opens.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                // show returns at once; the grid and the buttons take input after this listener
                // ends.
                alertDialog.show();
            }
        });
    }

    /**
     * Back first runs the default handling and then always opens GraphNewActivity, whatever screen
     * started Settings. The final finish() keeps Settings from staying on the back stack beneath
     * it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // context is an activity, so this start needs no new-task flag, and the intent carries no
        // extras.
        Intent intent = new Intent(context, GraphNewActivity.class);
        startActivity(intent);
        finish();
    }
}
