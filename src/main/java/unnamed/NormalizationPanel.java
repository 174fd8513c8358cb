/*
 * Starts the normalization stage from the UI and shows its progress. actionPerformed reacts only
 * to the fixNormalization command while a frame table exists. It sets stage flags, resets the
 * static cancelled and skipped flags, copies limits and options from the TalbeVik controls into
 * this panel's fields, and builds projection matrices. It then checks the active light frames,
 * starting registration first if any is unregistered, opens a ProgressDialog, and submits a
 * Normalization built with this panel. propertyChange forwards that task's progress to the dialog
 * and then either cancels the task or closes the dialog.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NormalizationPanel extends JPanel implements ActionListener, PropertyChangeListener {
    
    
    /**
     * Created in actionPerformed before the task is submitted; propertyChange uses it, so progress
     * events must not arrive before a run has started.
     */
    ProgressDialog normalizationDialog;
    /**
     * Static, so these flags are shared by every instance; both are reset to false at the start of
     * each run.
     */
    public static boolean cancelled;
    public static boolean skipped;
   
    /**
     * Holds the boolean returned by AppState.prepareFrameTable for the current run.
     */
    boolean reuseLeastSquaresStarMap;
    /**
     * Despite its name, true means at least one active light frame was found; false ends the
     * action with a message.
     */
    boolean noLights;
    /**
     * The fields from here on are refilled from the controls on each run and are package-visible,
     * so the Normalization given this panel can reach them.
     */
    double lowerLimit;
    double compactLimit;
    double upperLimit;
    boolean outlierTrash;
    String outlierMethod;
    String bayerMethod; 
    boolean isBayer;
    String colorMethod;
    String winsorCutoffBand;
   
    boolean separateChannels;
    double[][] matrix;
    double[][] rvsMatrix;
        
    boolean applyFlat;
    boolean siril;
    boolean subtractPedestal;
    boolean subtractDark;
    double darkMultiplier;
    boolean darkOptimization;
    double darkOptimizationLow;
    boolean darkOptimizationOFF;
    double cutoffSigma;
    
    
    /**
     * Defaults to 8 and is not changed anywhere in this class.
     */
    int bitDepth = 8;
    String projectionMethodString;
    /**
     * xWeightCenter, fixedSet, winsorCutoff, specialInterval and specialStart are set only when
     * the second projection method is chosen; otherwise they keep their defaults or values from an
     * earlier run.
     */
    double xWeightCenter;
    
    String winsorCutoff;
    String fixedSet;
    boolean specialInterval;
    double specialStart;
   
    
    /**
     * Replaced on each run; propertyChange always acts on the most recent task.
     */
    public Normalization normalization;
    
                          
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Only progress events are handled; other property changes from the task, such as state,
        // are ignored.
        if ("progress" == evt.getPropertyName()) {
           
            int progress = (Integer) evt.getNewValue();
            normalizationDialog.updateProgress(progress);
            
            String message = String.format("Completed %d%% \n", progress);
            
            normalizationDialog.appendMessage(message);
            
            // A cancel request takes precedence: the task is cancelled and the dialog stays open,
            // and a finished task closes the dialog only when no cancel was requested.
            if (normalizationDialog.isCancelRequested() || normalization.isDone()) {
                
                if (normalizationDialog.isCancelRequested()) {
                    normalization.cancel(true);
                } else if(normalization.isDone()){
                    normalizationDialog.close();
                }
                
            } 
            
        }
        
    }
        
    
    @Override
    public void actionPerformed(ActionEvent e) {
          
        // Any other command, or a null frame table, leaves everything unchanged.
        if ("fixNormalization".equals(e.getActionCommand()) && AppState.frameTable != null) {
            
            // The calibration and star stages are marked active and unfinished before this run starts;
            // the registration stage only when registration is started below.
            CalibrationSettings.active = true;
            CalibrationSettings.finished = false;
           
            NormalizationFlags.active = true;
            NormalizationFlags.finished = false;
            
            cancelled = false;
            skipped = false;
            
            AppState.setCurrentStep("5) NORMALIZE");
            AppState.clearStatus();
           
            reuseLeastSquaresStarMap = AppState.prepareFrameTable(false, false, false, true, true);
            AppState.cachedResult = null;
            
            // Slider values are divided by 1000.0, so a slider at 250 gives a limit of 0.25.
            lowerLimit = AppState.limitSettings.lowerLimitSlider.getValue()/1000.0;
            compactLimit = AppState.limitSettings.compactLimitSlider.getValue()/1000.0;
            upperLimit = AppState.limitSettings.upperLimitSlider.getValue()/1000.0;

           
            if(TalbeVik.outlierTrashCheckBox.isSelected()) {
                outlierTrash = true;
            } else {
                outlierTrash = false;
            }
            
            outlierMethod = (String) TalbeVik.outlierMethodComboBox.getItemAt(TalbeVik.outlierMethodComboBox.getSelectedIndex());
            bayerMethod = (String)TalbeVik.bayerMethodComboBox.getItemAt(TalbeVik.bayerMethodComboBox.getSelectedIndex());
           
            subtractDark = false;
            
            if(TalbeVik.subtractDarkCheckBox.isSelected()) {
                subtractDark = true;
            }
            
            // The selected item is unboxed to double, so these combo boxes must hold Double values
            // or the cast throws.
            darkMultiplier = (double)TalbeVik.darkMultiplierComboBox.getItemAt(TalbeVik.darkMultiplierComboBox.getSelectedIndex());
                       
            darkOptimization = false;
            if(TalbeVik.darkOptimizationCheckBox.isSelected()) {
                darkOptimization = true;
            }
            
            darkOptimizationLow = (double)(TalbeVik.darkOptimizationLowComboBox.getItemAt(TalbeVik.darkOptimizationLowComboBox.getSelectedIndex()));
            
            darkOptimizationOFF = false;
            if (TalbeVik.darkOptimizationOffCheckBox.isSelected()) {
                darkOptimizationOFF = true;
            }

            
            cutoffSigma = (double)(TalbeVik.cutoffSigmaComboBox.getItemAt(TalbeVik.cutoffSigmaComboBox.getSelectedIndex()));
            
            subtractPedestal = false;
            if(TalbeVik.subtractPedestalCheckBox.isSelected()) {
                subtractPedestal = true;
            } else {
                subtractPedestal = false;
            }
            
             if(TalbeVik.bayerCheckBox.isSelected()) {
                 isBayer = true;
            } else {
                 isBayer = false;
            }
            
            projectionMethodString = (String)TalbeVik.projectionMethodComboBox.getItemAt(TalbeVik.projectionMethodComboBox.getSelectedIndex());
            
            colorMethod =  (String)TalbeVik.colorMethodComboBox.getItemAt(TalbeVik.colorMethodComboBox.getSelectedIndex());
            // separateChannels and siril are always false on this path, whatever the controls
            // show.
            separateChannels = false;
            
            siril = false;
            
            if(TalbeVik.applyFlatCheckBox.isSelected()) {
                applyFlat= true;
                
            } else {
               applyFlat = false;
            }
            
           
            winsorCutoffBand = (String)TalbeVik.winsorCutoffBandComboBox.getItemAt(TalbeVik.winsorCutoffBandComboBox.getSelectedIndex());
            
            double[][][]projectionMatrices; ;
            
            // The result must contain at least two matrices: index 0 becomes matrix and index 1
            // becomes rvsMatrix.
            projectionMatrices = StarRegistration.buildProjectionMatrices();
                                
            matrix = projectionMatrices[0];
            rvsMatrix = projectionMatrices[1];
            double[][][] referenceMetric = null;           
            
            
            if (projectionMethodString.equals(TalbeVik.projectionMethods[1])) {
              
                xWeightCenter = 1.0;
                
                fixedSet = (String) TalbeVik.fixedSetComboBox.getItemAt(TalbeVik.fixedSetComboBox.getSelectedIndex());
                winsorCutoff = TalbeVik.winsorCutoffOptions[0];
                
                specialInterval = false;
                specialStart = 0.0; 
                
            }  
           
             // Cleared at the start of each run, together with AppState.cachedResult.
             AlignAndResampleTask.cachedResult = null;

            
             //check whether lights exist and whether they are registered
             int allLightsRegistered = 1;
             noLights = false;

              // Column 0 holds the active flag and column 1 the frame-type text; only rows whose
              // type text contains the first frame type are checked, and inactive lights are
              // skipped.
              for(int i=0; i<AppState.frameTable.length; i++) { //for each frame

                   String firstCharLightOrDark = ((String) AppState.frameTable[i][1]);

                    if(firstCharLightOrDark.contains(TalbeVik.frameTypes[0])) {

                        boolean activeFlag = (Boolean) AppState.frameTable[i][0];                               
                        
                        if(activeFlag) {
                            
                            noLights = true;

                            // An active light counts as registered when its type text contains "
                            // REG" and column 11 does not contain "not selected"; a single failing
                            // light sets allLightsRegistered to 0.
                            if( (((String) AppState.frameTable[i][1]).contains(" REG")) && (!(((String)AppState.frameTable[i][11]).contains("not selected"))  )  ) {
                                   
                            } else {
                                allLightsRegistered = 0;
                            }
                            
                        } 
                        
                    }//light frame

                }//end check registered loop

            // Informs the user and stops; normalization is not started.
            if (noLights == false) {
                
                String message = "No lights available, so nothing to do";
                JOptionPane.showMessageDialog(null, message);
                return;
            }
            // Registration is triggered by briefly enabling the register button and calling
            // doClick, which runs the button's action listeners before the dialog and
            // normalization task below are created.
            if (allLightsRegistered == 0) {
                CalibrationFlags.active = true;
                CalibrationFlags.finished = false;
                TalbeVik.registerButton.setEnabled(true);
                TalbeVik.registerButton.doClick();
                TalbeVik.registerButton.setEnabled(false); 
            }
                      
            
            normalizationDialog = new ProgressDialog(TalbeVik.mainFrame, "5) NORMALIZE: normalizing lights...", "5) NORMALIZE: normalizing lights...", true, true, TalbeVik.appIcon);           

            normalization = new Normalization(this);

            // The listener is attached before submission so that no progress event from the task
            // is missed.
            normalization.addPropertyChangeListener(this);
            AppState.normalizationExecutor.submit(normalization);
            
            
            
        }//end if
    }//end action performed

    
}//end of class
