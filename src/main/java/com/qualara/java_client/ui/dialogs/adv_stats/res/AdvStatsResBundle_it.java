/*
 * Supplies the Italian text for the advanced statistics dialogs through the standard Java resource
 * bundle mechanism. One static two-column table maps each lookup key to a label, message, string
 * array or integer, and getContents hands that table to ListResourceBundle. ListResourceBundle
 * reads the table when a key is first looked up and answers all later lookups from its own copy.
 * Two static helpers give callers the base bundle name to pass to ResourceBundle.getBundle and a
 * folder path for image resources. With an Italian locale, the standard _it suffix on the class
 * name makes this class the one found for that base name.
 */
package com.qualara.java_client.ui.dialogs.adv_stats.res;

import java.util.ListResourceBundle;

/**
 * Italian resource strings and mnemonic keys for the advanced statistics dialogs.
 */
public class AdvStatsResBundle_it extends ListResourceBundle {

    /**
     * Each row is a key and its value, and every key and value must be non-null, because
     * ListResourceBundle rejects a null in either place. Values come in three kinds: plain strings
     * under IDS_ and ERR_ keys, integer literals under most IDK_ keys, and String arrays for combo
     * box items. The integer literals are autoboxed to Integer, so a caller must use getObject for
     * them; getString casts the value to String and throws ClassCastException on these rows. The
     * same holds for the arrays, which need getStringArray. Entries with %d, %s or %1$s follow
     * String.format syntax. Entries with {0} follow MessageFormat syntax, where the doubled
     * apostrophe in L''effetto becomes one apostrophe only after formatting. Array items stay in
     * the order written, so reordering them changes which position holds which label.
     */
    private static final Object[][] contents = new Object[][]{

            /*****************************************************
             *
             * Cox Regression Dialog String Definitions
             *
             *****************************************************/

            {"IDS_COX_REGRESSION", "Regressione di Cox"},
            {"IDS_COX_REG_DEFINE_EVENT_3DOT", "Definisci evento..."},
            {"IDK_COX_REG_DEFINE_EVENT_3DOT_KEY", 68},
            {"IDS_COX_REG_CATEGORICAL_3DOT", "Categoriale..."},
            {"IDK_COX_REG_CATEGORICAL_3DOT_KEY", 67},
            {"IDS_COX_REG_PLOTS_3DOT", "Grafici..."},
            {"IDK_COX_REG_PLOTS_3DOT_KEY", 82},
            {"IDS_COX_REG_PREVIOUS", "Indietro"},
            {"IDK_COX_REG_PREVIOUS_KEY", 78},
            {"IDS_COX_REG_NEXT", "Avanti"},
            {"IDK_COX_REG_NEXT_KEY", 65},
            {"IDS_COX_REG_MULTIPLE_ADD", ">a*b>"},
            {"IDK_COX_REG_MULTIPLE_ADD_KEY", 160},
            {"IDS_COX_REG_TIME_COLON", "Tempo:"},
            {"IDK_COX_REG_TIME_COLON_KEY", 79},
            {"IDS_COX_REG_STATUS_COLON", "Stato:"},
            {"IDK_COX_REG_STATUS_COLON_KEY", 83},
            {"IDS_COX_REG_STRATA_COLON", "Strati:"},
            {"IDK_COX_REG_STRATA_COLON_KEY", 84},
            {"IDS_COX_REG_COVARIATES_COLON", "Covariate:"},
            {"IDK_COX_REG_COVARIATES_COLON_KEY", 65},
            {"IDS_COX_REG_METHOD_COLON", "Metodo:"},
            {"IDK_COX_REG_METHOD_COLON_KEY", 77},
            {"IDS_COX_REG_METHOD_COMBO", new String[]{
                    "Inserisci",
                    "Avanti: condizionale",
                    "Avanti: Regressione logistica",
                    "Avanti: Wald",
                    "Indietro: Condizionale",
                    "Indietro: Regressione logistica",
                    "Indietro: Wald"}},
            {"IDS_COX_REG_BLOCK_TITLE", "Blocco "},
            {"ERR_COX_REG_DEFINE_EVENT_ERROR_MSG",
                    "Il valore nella casella di testo deve essere più piccolo del valore nella casella di testo associata."},
            {"ERR_COX_REG_DEFINE_EVENT_INVALID_NUM_DIGITS_ERROR_MSG",
                    "Il valore di input non deve superare %d cifre."},
            {"ERR_TIME_DEPENDENT_COVARIATE_NOT_USED_MSG",
                    "La covariata dipendente dal tempo non è stata utilizzata."},

            /*****************************************************
             *
             * Define Events for Status Variable extension to Cox Regression Dialog String Definitions
             *
             *****************************************************/

            {"IDS_COX_REG_DEFINE_EVENTS_TITLE", "Regressione di Cox: Definisci evento per variabile di stato"},

            {"IDS_COX_REG_DEFINE_EVENTS_TEXT", "Valori che indicano che l'evento si è verificato"},
            {"IDS_COX_REG_SINGLE_VALUE_COLON", "Valore singolo:"},
            {"IDK_COX_REG_SINGLE_VALUE_COLON_KEY", 83},
            {"IDS_COX_REG_RANGE_OF_VALUES_COLON", "Intervallo di valori:"},
            {"IDK_COX_REG_RANGE_OF_VALUES_COLON_KEY", 86},
            {"IDS_COX_REG_RANGE_OF_VALUES_THROUGH", "fino a"},
            {"IDK_COX_REG_RANGE_OF_VALUES_THROUGH_KEY", 84},
            {"IDS_COX_REG_LIST_OF_VALUES_COLON", "Elenco di valori:"},
            {"IDK_COX_REG_LIST_OF_VALUES_COLON_KEY", 76},
            {"IDS_COX_REG_DEFINE_EVENTS_ADD", "Aggiungi"},
            {"IDK_COX_REG_DEFINE_EVENTS_ADD_KEY", 65},
            {"IDS_COX_REG_DEFINE_EVENTS_CHANGE", "Modifica"},
            {"IDK_COX_REG_DEFINE_EVENTS_CHANGE_KEY", 67},
            {"IDS_COX_REG_DEFINE_EVENTS_REMOVE", "Rimuovi"},
            {"IDK_COX_REG_DEFINE_EVENTS_REMOVE_KEY", 82},

            /*****************************************************
             *
             * Save Variables to Active File extension to Cox Regression Dialog String Definitions
             *
             *****************************************************/

            {"IDS_COX_REG_SAVE_TITLE", "Regressione di Cox: Salva"},


            /* Survival Checks */

            {"IDS_COX_REG_SAVE_SURVIVAL_TITLE", "Salva variabili modello"},
            {"IDS_COX_REG_SAVE_DIAG_TITLE", "Diagnostiche"},
            {"IDS_COX_REG_SAVE_FUNCTION", "Funzione di sopravvivenza"},
            {"IDK_COX_REG_SAVE_FUNCTION_KEY", 70},
            {"IDS_COX_REG_SAVE_STD_ERROR", "Errore standard della funzione di sopravvivenza"},
            {"IDK_COX_REG_SAVE_STD_ERROR_KEY", 83},
            {"IDS_COX_REG_SAVE_LOG_MIN_LOG", "Funzione di sopravvivenza log meno log"},
            {"IDK_COX_REG_SAVE_LOG_MIN_LOG_KEY", 76},
            {"IDS_COX_REG_SAVE_HAZARD_FUNCTION", "Funzione di rischio"},
            {"IDK_COX_REG_SAVE_HAZARD_FUNCTION_KEY", 82},

            /* Diagnostics Checks */

            {"IDS_COX_REG_SAVE_PARTIAL_RESID", "Residui parziali"},
            {"IDK_COX_REG_SAVE_PARTIAL_RESID_KEY", 80},
            {"IDS_COX_REG_SAVE_DFBETA", "DiffBeta"},
            {"IDK_COX_REG_SAVE_DFBETA_KEY", 68},
            {"IDS_COX_REG_SAVE_X_BETA", "X * Beta"},
            {"IDK_COX_REG_SAVE_X_BETA_KEY", 88},


            /* Export Model Information to XML File */

            {"IDS_COX_REG_SAVE_EXPORT_TITLE", "Esporta informazioni modello in file  XML"},
            {"IDS_COX_REG_SAVE_EXPORT_FILE", "File:"},
            {"IDK_COX_REG_SAVE_EXPORT_FILE_KEY", 69},

            /* Save As Dialog */

            {"IDS_COX_REG_SAVE_EXPORT_DIALOG_TITLE", "Regressione di Cox: Salva modello"},
            {"IDS_COX_REG_SAVE_EXPORT_DIALOG_FILE_FILTER", "Extensible Markup Language (*.xml)"},
            {"IDS_COX_REG_SAVE_EXPORT_DIALOG_XML_FILE_EXTENSION", ".xml"},

            /*****************************************************
             *
             * Field Options for Cox Regression Dialog String Definitions
             *
             *****************************************************/

            {"IDS_COX_REG_OPT_TITLE", "Regressione di Cox: Opzioni"},
            {"IDS_COX_REG_OPT_MOD_STATS_TITLE", "Statistiche del modello"},
            {"IDS_COX_REG_OPT_PROB_STEPWISE_TITLE", "Probabilità per stepwise"},
            {"IDS_COX_REG_OPT_PROB_PERCENTAGE", "%"},
            {"IDS_COX_REG_OPT_CL_FOR_EXP", "Cl per exp(B)"},
            {"IDK_COX_REG_OPT_CL_FOR_EXP_KEY", 67},
            {"IDS_COX_REG_OPT_CORRELATION_OF_EST", "Correlazione di stime"},
            {"IDK_COX_REG_OPT_CORRELATION_OF_EST_KEY", 82},
            {"IDS_COX_REG_OPT_DISP_MODEL_INFO", "Visualizza informazioni sul modello"},
            {"IDS_COX_REG_OPT_AT_EACH_STEP", "Per ogni fase"},
            {"IDK_COX_REG_OPT_AT_EACH_STEP_KEY", 69},
            {"IDS_COX_REG_OPT_AT_LAST_STEP", "Per l'ultima fase"},
            {"IDK_COX_REG_OPT_AT_LAST_STEP_KEY", 76},
            {"IDS_COX_REG_OPT_ENTRY_COLON", "Inserimento:"},
            {"IDK_COX_REG_OPT_ENTRY_COLON_KEY", 78},
            {"IDS_COX_REG_OPT_REMOVAL_COLON", "Rimozione:"},
            {"IDK_COX_REG_OPT_REMOVAL_COLON_KEY", 77},
            {"IDS_COX_REG_OPT_MAX_ITERATIONS_COLON", "Numero massimo di iterazioni:"},
            {"IDK_COX_REG_OPT_MAX_ITERATIONS_COLON_KEY", 73},
            {"IDS_COX_REG_OPT_DISP_BASELINE_FUNC", "Visualizza funzione baseline"},
            {"IDK_COX_REG_OPT_DISP_BASELINE_FUNC_KEY", 66},


            /*****************************************************
             *
             * Plots Dialog for Cox Regression Dialog String Definitions
             *
             *****************************************************/


            {"IDS_COX_REG_PLOTS_TITLE", "Regressione di Cox: Grafici"},
            {"IDS_COX_PLOT_PLOT_TYPE", "Tipo di grafico"},
            {"IDS_COX_PLOT_CHANGE_VALUE", "Modifica valore"},
            {"IDS_COX_PLOT_SURVIVAL", "Sopravvivenza"},
            {"IDK_COX_PLOT_SURVIVAL_KEY", 83},
            {"IDS_COX_PLOT_HAZARD", "Rischio"},
            {"IDK_COX_PLOT_HAZARD_KEY", 82},
            {"IDS_COX_PLOT_LOG_MINUS_LOG", "Log meno log"},
            {"IDK_COX_PLOT_LOG_MINUS_LOG_KEY", 76},
            {"IDS_COX_PLOT_ONE_MINUS_SURVIVAL", "Sopravvivenza meno uno"},
            {"IDK_COX_PLOT_ONE_MINUS_SURVIVAL_KEY", 79},
            {"IDS_COX_PLOT_COVARIATES_VALUES_PLOTTED_COLON", "Valori di covariata tracciati in:"},
            {"IDK_COX_PLOT_COVARIATES_VALUES_PLOTTED_COLON_KEY", 67},
            {"IDS_COX_PLOT_SEPARATE_LINES_FOR", "Linee separate per:"},
            {"IDK_COX_PLOT_SEPARATE_LINES_FOR_KEY", 83},
            {"IDS_COX_PLOT_MEAN", "Media"},
            {"IDK_COX_PLOT_MEAN_KEY", 77},
            {"IDS_COX_PLOT_VALUE_COLON", "Valore:"},
            {"IDK_COX_PLOT_VALUE_COLON_KEY", 86},
            {"IDS_COX_PLOT_CHANGE", "Modifica"},
            {"IDK_COX_PLOT_CHANGE_KEY", 77},
            {"ERR_ONLY_CATEGORICAL_VARIABLES_MAY_MOVE", "Solo le variabili categoriali possono essere spostate in Linee separate per: "},

            /*****************************************************
             *
             * Categorical Dialog for Cox Regression Dialog String Definitions
             *
             *****************************************************/

            {"IDS_COX_REG_CATEGORICAL_TITLE", "Regressione di Cox: Definisci covariate categoriali"},
            {"IDS_COX_CAT_COVARIATES_FOR_CATEGORICAL", "Covariate:"},
            {"IDK_COX_CAT_COVARIATES_FOR_CATEGORICAL_KEY", 67},
            {"IDS_COX_CAT_CATEGORICAL_COVARIATES", "Covariate categoriali:"},
            {"IDK_COX_CAT_CATEGORICAL_COVARIATES_KEY", 84},
            {"IDS_COX_CAT_CHANGE_CONTRAST_TITLE", "Modifica contrasto"},
            {"IDS_COX_CAT_CONTRAST_COLON", "Contrasto:"},
            {"IDK_COX_CAT_CONTRAST_COLON_KEY", 78},
            {"IDS_COX_CAT_CHANGE", "Modifica"},
            {"IDK_COX_CAT_CHANGE_KEY", 77},
            {"IDS_COX_CAT_REFERENCE_CATEGORY_COLON", "Categoria di riferimento:"},
            {"IDS_COX_CAT_LAST", "Ultima"},
            {"IDK_COX_CAT_LAST_KEY", 76},
            {"IDS_COX_CAT_FIRST", "Prima"},
            {"IDK_COX_CAT_FIRST_KEY", 80},

            {
                    "IDS_COX_CAT_CONTRAST_ARRAY",
                    new String[]{
                            "Indicatore",
                            "Semplice",
                            "Differenza",
                            "Helmert",
                            "Ripetuto",
                            "Polinomiale",
                            "Deviazione"}},
            {
                    "ERR_COX_POLY_STR_CONTRAST_ERROR_MSG",
                    "I contrasti polinomiali non possono essere specificati per " +
                            "le variabili stringa."
            },
            {
                    "ERR_COX_SELECTED_VAR_USED_MULTIPLE_LINES_MSG",
                    "Una delle variabili selezionate è utilizzata per produrre più " +
                            "righe in tutti i grafici. Solo le variabili categoriali " +
                            "possono essere utilizzate per questo scopo. Eliminare la richiesta " +
                            "per più linee?"
            },

            {"IDS_COX_CAT_FIRST_VALUE", "prima"},
            {"IDS_COX_CAT_CAT_VALUE", "Cat"},

            /*****************************************************
             *
             * Main Cox Regression Dialog String Definitions
             *
             *****************************************************/

            {"IDS_COX_REG_TIME_DEP_SOURCE_LIST_LABEL", " "},
            {"IDK_COX_REG_TIME_DEP_SOURCE_LIST_LABEL_KEY", 35},
            {"IDS_COX_REG_TIME_DEP_COV", "Calcola covariata dipendente dal tempo"},
            {"IDS_COX_REG_MODEL_3DOT", "Modello..."},
            {"IDS_TIME_DEP_COX_REG_TITLE", "Regressione di Cox dipendente dal tempo"},
            {"ERR_TIME_DEP_VAR_NOT_PRESENT_MSG",
                    "Questa espressione non utilizza la variabile tempo T_. " +
                            "La covariata non dipende dal tempo."},
            {"IDS_EXPRESSION_FOR_COV", "Espressione per T_COV_:"},
            {"IDK_EXPRESSION_FOR_COV_KEY", 69},

            /*****************************************************
             *
             * Kaplan Meier Dialog String Definitions
             *
             *****************************************************/

            {"IDS_KAPLAN_MEIER", "Kaplan-Meier"},
            {"IDS_KAPLAN_MEIER_TIME", "Tempo:"},
            {"IDK_KAPLAN_MEIER_TIME_KEY", 79},
            {"IDS_KAPLAN_MEIER_SOURCE_LIST_LABEL", ""},
            {"IDK_KAPLAN_MEIER_SOURCE_LIST_LABEL _KEY", 35},
            {"IDS_KAPLAN_MEIER_DEFEVENT", "Definisci evento..."},
            {"IDK_KAPLAN_MEIER_DEFEVENT_KEY", 68},
            {"IDS_KAPLAN_MEIER_FACTOR", "Fattore:"},
            {"IDK_KAPLAN_MEIER_FACTOR_KEY", 70},
            {"IDS_KAPLAN_MEIER_STRATA", "Strati:"},
            {"IDK_KAPLAN_MEIER_STRATA_KEY", 65},
            {"IDS_KAPLAN_MEIER_LABELCASEBY", "Etichetta i casi in base a:"},
            {"IDK_KAPLAN_MEIER_LABELCASEBY_KEY", 69},
            {"IDS_KAPLAN_MEIER_COMPFACTOR", "Confronta fattore..."},
            {"IDK_KAPLAN_MEIER_COMPFACTOR_KEY", 67},


            /*****************************************************
             *
             * Define Events for KM Kaplan Meier  String Definitions
             *
             *****************************************************/

            {"IDS_KAPLAN_MEIER_DEFINE_EVENT", "Kaplan-Meier: Definisci evento per variabile di stato"},
            {"IDS_KAPLAN_MEIER_DEFINE_EVENT_STATE", "Valori che indicano che l'evento si è verificato"},
            {
                    "ERR_KAPLAN_MEIER_DEFINE_EVENT_RANGE_WARNING",
                    "Il valore nella casella di testo deve essere più piccolo del valore " +
                            "nella casella di testo associata."
            },
            {"IDK_KAPLAN_MEIER_DEFINE_EVENT_REMOVE_KEY", 82},
            {"IDS_KAPLAN_MEIER_DEFINE_EVENT_THROUGH", "fino a"},
            {"IDK_KAPLAN_MEIER_DEFINE_EVENT_THROUGH_KEY", 84},


            /*****************************************************
             *
             * Compare Factor String Definitions
             *
             *****************************************************/

            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR", "Kaplan-Meier: Confronta livello dei fattori"},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_TITLE", "Statistiche del test"},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_LOGRANK", "Rango logaritmico"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_LOGRANK_KEY", 76},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_BRESLOW", "Breslow"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_BRESLOW_KEY", 66},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_TARONE_WARE", "Tarone-Ware"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_TARONE_WARE_KEY", 87},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_LINEAR", "Tendenza lineare per i livelli dei fattori"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_LINEAR_KEY", 84},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_POOLED", "Raggruppati a strati"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_POOLED_KEY", 82},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_EACH", "Per ogni strato"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_EACH_KEY", 80},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_PAIRWISE", "Pairwise a strati"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_PAIRWISE_KEY", 80},
            {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_PAIREACH", "Pairwise per ogni strato"},
            {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_PAIREACH_KEY", 82},

            /*****************************************************
             *
             * KM Save Dialog String Definitions
             *
             *****************************************************/

            {"IDS_KAPLAN_MEIER_SAVE_TITLE", "Kaplan-Meier: Salva nuove variabili"},
            {"IDS_KAPLAN_MEIER_SAVE_SURVIVAL", "Sopravvivenza"},
            {"IDK_KAPLAN_MEIER_SAVE_SURVIVAL_KEY", 83},
            {"IDS_KAPLAN_MEIER_SAVE_STANDARD", "Errore standard di sopravvivenza"},
            {"IDK_KAPLAN_MEIER_SAVE_STANDARD_KEY", 69},
            {"IDS_KAPLAN_MEIER_SAVE_HAZARD", "Rischio"},
            {"IDK_KAPLAN_MEIER_SAVE_HAZARD_KEY", 82},
            {"IDS_KAPLAN_MEIER_SAVE_CUMULATIVE", "Eventi cumulativi"},
            {"IDK_KAPLAN_MEIER_SAVE_CUMULATIVE_KEY", 67},

            /*****************************************************
             *
             * KM Options Dialog String Definitions
             *
             *****************************************************/

            {"IDS_KAPLAN_MEIER_OPTIONS_TITLE", "Kaplan-Meier: Opzioni"},
            {"IDS_KAPLAN_MEIER_OPTIONS_STATS", "Statistiche"},
            {"IDS_KAPLAN_MEIER_OPTIONS_STATS_SURVIVAL", "Tabelle sopravvivenza"},
            {"IDK_KAPLAN_MEIER_OPTIONS_STATS_SURVIVAL_KEY", 83},
            {"IDS_KAPLAN_MEIER_OPTIONS_STATS_MEAN", "Sopravvivenza di media e mediana"},
            {"IDK_KAPLAN_MEIER_OPTIONS_STATS_MEAN_KEY", 77},
            {"IDS_KAPLAN_MEIER_OPTIONS_STATS_QUARTILES", "Quartili"},
            {"IDK_KAPLAN_MEIER_OPTIONS_STATS_QUARTILES_KEY", 81},
            {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS", "Grafici"},
            {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_SURVIVAL", "Sopravvivenza"},
            {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_SURVIVAL_KEY", 86},
            {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_MINUS", "Sopravvivenza meno uno"},
            {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_MINUS_KEY", 79},
            {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_HAZARD", "Rischio"},
            {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_HAZARD_KEY", 82},
            {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_LOGSURVIVAL", "Sopravvivenza log"},
            {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_LOGSURVIVAL_KEY", 76},

            /*****************************************************
             *
             * Univariate String Definitions
             *
             *****************************************************/

            {"IDS_UNIVARIATE", "Univariata"},
            {"IDS_UNIVARIATE_SOURCE_LIST_LABEL", ""},
            {"IDK_UNIVARIATE_SOURCE_LIST_LABEL_KEY", 35},
            {"IDS_DEPENDENT_VARIABLE", "Variabile dipendente:"},
            {"IDK_DEPENDENT_VARIABLE_KEY", 68},
            {"IDS_FIXED_FACTOR", "Fattori fissi:"},
            {"IDK_FIXED_FACTOR_KEY", 70},
            {"IDS_RANDOM_FACTOR", "Fattori casuali:"},
            {"IDK_RANDOM_FACTOR_KEY", 65},
            {"IDS_UNIVARIATE_COVARIATE", "Covariate"},
            {"IDK_UNIVARIATE_COVARIATE_KEY", 67},
            {"IDS_WLSWEIGHT", "Peso WLS:"},
            {"IDK_WLSWEIGHT_KEY", 87},

            {"IDS_CONTRAST_DEFAULT_SUFFIX", "(Nessuno)"},

            {"ERR_MODEL_NOT_SPECIFIED_MESSAGE", "Questa analisi non può essere eseguita finché non viene specificato un modello."},
            {"IDS_UNIVARIATE_MODEL_TITLE", "Univariata: Modello"},
            {"IDS_INCLUDE_INTERCEPT", "Includi intercetta nel modello"},
            {"IDK_INCLUDE_INTERCEPT_KEY", 73},
            {"IDS_UNIVARIATE_MODEL_LIST_LABEL", "Modello:"},
            {"IDK_UNIVARIATE_MODEL_LIST_LABEL_KEY", 77},

            /*****************************************************
             *
             * Univariate Contrasts String Definitions
             *
             *****************************************************/

            {"IDS_UNIVARIATE_CONTRASTS_TITLE", "Univariata: Contrasti"},
            {"IDS_CONTRAST_FACTORS", "Fattori:"},
            {"IDK_CONTRAST_FACTORS_KEY", 70},
            {"IDS_CHANGE_CONTRASTS", "Modifica contrasto"},
            {"IDS_CONTRAST", "Contrasto:"},
            {"IDK_CONTRAST_KEY", 78},
            {"IDS_CHANGE_BUTTON", "Modifica"},
            {"IDK_CHANGE_BUTTON_KEY", 67},
            {"IDS_UNIVARIATE_REFERENCE_CATEGORY", "Categoria di riferimento:"},
            {"IDS_CONTRAST_LAST", "Ultima"},
            {"IDK_CONTRAST_LAST_KEY", 76},
            {"IDS_CONTRAST_FIRST", "Prima"},
            {"IDK_CONTRAST_FIRST_KEY", 82},
            {
                    "IDS_CONTRAST_COMBO_ITEMS",
                    new String[]{
                            "Nessuno",
                            "Deviazione",
                            "Semplice",
                            "Differenza",
                            "Helmert",
                            "Ripetuto",
                            "Polinomiale"}},
            {
                    "IDS_CONTRAST_COMBO_ITEMS_WITHOUT_NONE",
                    new String[]{
                            "Deviazione",
                            "Semplice",
                            "Differenza",
                            "Helmert",
                            "Ripetuto",
                            "Polinomiale"}},

            {"IDS_CONTRAST_COMBO_POLYNOMIAL_ITEM", "(Polinomiale)"},

            {
                    "ERR_CONTRAST_POLYNOMIAL_MAY_NOT_BE_SPECIFIED_FOR_STRING_VAR_MSG",
                    "I contrasti polinomiali non possono essere specificati per le variabili stringa."
            },

            /*****************************************************
             *
             * Univariate Plots String Definitions
             *
             *****************************************************/

            {"IDS_UNIVARIATE_PROFILEPLOTS_TITLE", "Univariata: Grafici di profilo"},


            /******************************************************
             *
             * Univariate Posthoc Multiple Comparisons String Definitions
             *
             ******************************************************/

            {"IDS_UNIVARIATE_POST_HOC_TITLE", "Univariata: Confronti multipli post hoc per medie osservate"},
            {"IDS_GLM_FACTOR", "Fattori"},
            {"IDK_GLM_FACTOR_KEY", 70},
            {"IDS_POST_HOC_TEST_FOR", "Test post hoc per:"},
            {"IDK_POST_HOC_TEST_FOR_KEY", 80},
            {"IDS_EQUAL_VARIANCE_ASSUMED", "Varianze uguali presunte"},
            {"IDS_LSD", "LSD"},
            {"IDK_LSD_KEY", 76},
            {"IDS_BONFERRONI", "Bonferroni"},
            {"IDK_BONFERRONI_KEY", 66},
            {"IDS_SIDAK", "Sidak"},
            {"IDK_SIDAK_KEY", 73},
            {"IDS_SCHEFFE", "Scheffe"},
            {"IDK_SCHEFFE_KEY", 67},
            {"IDS_REGWF", "R-E-G-W-F"},
            {"IDK_REGWF_KEY", 82},
            {"IDS_REGWQ", "R-E-G-W-Q"},
            {"IDK_REGWQ_KEY", 81},
            {"IDS_SNK", "S-N-K"},
            {"IDK_SNK_KEY", 83},
            {"IDS_TURKEY", "Tukey"},
            {"IDK_TURKEY_KEY", 84},
            {"IDS_TURKEYSB", "Tukey's-b"},
            {"IDK_TURKEYSB_KEY", 75},
            {"IDS_DUNCAN", "Duncan"},
            {"IDK_DUNCAN_KEY", 68},
            {"IDS_HOCHBERGSGT2", "GT2 di Hochberg"},
            {"IDK_HOCHBERGSGT2_KEY", 72},
            {"IDS_GABRIEL", "Gabriel"},
            {"IDK_GABRIEL_KEY", 71},
            {"IDS_WALLER_DUNCAN", "Waller-Duncan"},
            {"IDK_WALLER_DUNCAN_KEY", 87},
            {"IDS_ERROR_RATIO_TYPE", "Rapporto dell'errore tipo I/tipo II:"},
            {"IDK_ERROR_RATIO_TYPE_KEY", 47},
            {"IDS_DUNNETT", "Dunnett"},
            {"IDK_DUNNETT_KEY", 69},
            {"IDS_CONTROL_CATEGORY", "Categoria di controllo:"},
            {"IDK_CONTROL_CATEGORY_KEY", 67},
            {"IDS_POSTHOC_LAST", "Ultima"},
            {"IDS_POSTHOC_FIRST", "Prima"},
            {"IDS_POSTHOC_TEST", "Test"},
            {"IDS_TWOSIDED", "bilaterale"},
            {"IDK_TWOSIDED_KEY", 76},
            {"IDS_LTCONTROL", "< Controllo"},
            {"IDK_LTCONTROL_KEY", 79},
            {"IDS_GTCONTROL", "> Controllo"},
            {"IDK_GTCONTROL_KEY", 78},

            {"IDS_EQUAL_VARIENCE_NOT_ASSUMED", "Varianze uguali non presunte"},
            {"IDS_TAMHANES_T2", "T2 di Tamhane"},
            {"IDK_TAMHANES_T2_KEY", 77},
            {"IDS_DUNNETTS_T3", "T3 di Dunnett"},
            {"IDK_DUNNETTS_T3_KEY", 51},
            {"IDS_GAMES_HOWELL", "Games-Howell"},
            {"IDK_GAMES_HOWELL_KEY", 65},
            {"IDS_DUNNETTS_C", "C di Dunnett"},
            {"IDK_DUNNETTS_C_KEY", 85},


            /*****************************************************
             *
             * Univariate Save String Definitions
             *
             *****************************************************/
            {"IDS_UNIVARIATE_SAVE_TITLE", "Univariata: Salva"},
            {"IDS_GLM_PREDICTED_VALUES", "Valori previsti"},
            {"IDS_PRE_UNSTANDARDIZED", "Non standardizzato"},
            {"IDK_PRE_UNSTANDARDIZED_KEY", 78},
            {"IDS_PRE_WEIGHTED", "Pesato"},
            {"IDK_PRE_WEIGHTED_KEY", 69},
            {"IDS_STANDARD_ERROR", "Errore standard"},
            {"IDK_STANDARD_ERROR_KEY", 84},
            {"IDS_GLM_RESIDUALS", "Residui"},
            {"IDS_RES_UNSTANDARDIZED", "Non standardizzato"},
            {"IDK_RES_UNSTANDARDIZED_KEY", 78},
            {"IDS_RES_WEIGHTED", "Pesato"},
            {"IDK_RES_WEIGHTED_KEY", 80},
            {"IDS_RES_STANDARDIZED", "Standardizzato"},
            {"IDK_RES_STANDARDIZED_KEY", 65},
            {"IDS_STUDIENTIZED", "Studentizzato"},
            {"IDK_STUDIENTIZED_KEY", 83},
            {"IDS_DELETED", "Eliminato"},
            {"IDK_DELETED_KEY", 69},
            {"IDS_DIAGNOSTICS", "Diagnostiche"},
            {"IDS_COOKS_DISTANCE", "Distanza di Cook"},
            {"IDK_COOKS_DISTANCE_KEY", 75},
            {"IDS_LEVERAGE_VALUES", "Valori di leva"},
            {"IDK_LEVERAGE_VALUES_KEY", 86},

            {"IDS_COEFFICIENT_STATS", "Statistiche dei coefficienti"},
            {"IDS_CREATE_COEFFICIENT_STATS", "Crea statistiche dei coefficienti"},
            {"IDK_CREATE_COEFFICIENT_STATS_KEY", 70},

            {"IDS_CREATE_NEW_DATASET", "Crea un nuovo dataset"},
            {"IDK_CREATE_NEW_DATASET_KEY", 82},
            {"IDS_DATASET_NAME", "Nome dataset:"},
            {"IDK_DATASET_NAME_KEY", 77},

            {"IDS_WRITE_NEW_DATA_FILE", "Scrivi un nuovo file di dati"},
            {"IDK_WRITE_NEW_DATA_FILE_KEY", 83},
            {"IDS_FILE_BUTTON", "File..."},
            {"IDK_FILE_BUTTON_KEY", 76},

            {"IDS_UNIVARIATE_FILE_CHOOSER_TITLE", "Fattoriale generale: Salva su file"},
            {"IDS_FILE_FILTER_DESC", "SPSS Statistics (*.sav)"},
            {"IDS_SAVE_FILE_EXTENSION", ".sav"},

            {"IDS_COEFFICIENT_STATS_DESTINATION", "Destinazione"},
            {"IDS_COEFFICIENT_STATS_TYPE", "Tipo"},
            {"IDS_STD_STATISTICS", "Statistiche standard"},
            {"IDK_STD_STATISTICS_KEY", 73},

                        /* Robust standard errors */
            {"IDS_HETEROSKEDASTICITY_STATISTICS", "Statistiche congruenti con l'eteroschedasticità"},
            {"IDK_HETEROSKEDASTICITY_STATISTICS_KEY", 67},
            {"IDS_COEFFICIENT_STATS_TYPE_REQUIREMENT", "Richiede che le stime di parametro con errori standard robusti siano selezionate in Opzioni."},

            /*********************************************************
             *
             * Univariate Options Definitions
             *
             *********************************************************/
            {"IDS_UNIVARIATE_OPTIONS_TITLE", "Univariata: Opzioni"},


            /*********************************************************
             *
             * Univariate Estimated Marginal Means Definitions
             *
             *********************************************************/

            {"IDS_UNIVARIATE_EMMEANS_TITLE", "Univariata: Medie marginali stimate"},
            {"IDS_ESTIMATED_MARGINAL_MEANS", "Medie marginali stimate"},
            {"IDS_FACTORS_AND_FACTOR_INTERACTIONS", "Fattori e interazioni dei fattori:"},
            {"IDK_FACTORS_AND_FACTOR_INTERACTIONS_KEY", 70},
            {"IDS_DISPLAY_MEANS_FOR", "Visualizza medie per:"},
            {"IDK_DISPLAY_MEANS_FOR_KEY", 77},
            {"IDS_GLM_COMPARE_MAIN_EFFECTS", "Confronta effetti principali"},
            {"IDK_GLM_COMPARE_MAIN_EFFECTS_KEY", 79},
            {"IDS_CONFIDENCE_INTERVAL_ADJUSTMENT", "Adattamento intervallo di confidenza:"},
            {"IDK_CONFIDENCE_INTERVAL_ADJUSTMENT_KEY", 78},
            {"IDS_DISPLAY", "Visualizza"},
            {"IDS_DISCRIPTIVE_STATITICS", "Statistiche descrittive"},
            {"IDK_DISCRIPTIVE_STATITICS_KEY", 68},
            {"IDS_ESTIMATE_OF_EFFECT_SIZE", "Stime della dimensione degli effetti"},
            {"IDK_ESTIMATE_OF_EFFECT_SIZE_KEY", 69},
            {"IDS_OBSERVED_POWER", "Potenza osservata"},
            {"IDK_OBSERVED_POWER_KEY", 80},
            {"IDS_UNIVARIATE_PARAMETER_ESTIMATES", "Stime dei parametri"},
            {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_KEY", 84},
            {"IDS_CONTRACT_COEFFICIENT_MATRIX", "Matrice del coefficiente di contrasto"},
            {"IDK_CONTRACT_COEFFICIENT_MATRIX_KEY", 79},
            {"IDS_HOMOGENEITY_TESTS", "Test di omogeneità"},
            {"IDK_HOMOGENEITY_TESTS_KEY", 84},
            {"IDS_SPREAD_VS_LEVEL_PLOT", "Grafico di confronto tra diffusione e livello"},
            {"IDK_SPREAD_VS_LEVEL_PLOT_KEY", 70},
            {"IDS_RESIDUAL_PLOT", "Grafico dei residui"},
            {"IDK_RESIDUAL_PLOT_KEY", 82},
            {"IDS_LACK_OF_FIT", "Mancanza di adattamento"},
            {"IDK_LACK_OF_FIT_KEY", 90},
            {"IDS_GENERAL_ESTIMABLE_FUNCTION", "Funzione stimabile generale"},
            {"IDK_GENERAL_ESTIMABLE_FUNCTION_KEY", 71},
            {"IDS_SIGNIFICANCE_LEVEL_EDIT_LABEL", "Livello di significatività:"},
            {"IDK_SIGNIFICANCE_LEVEL_EDIT_LABEL_KEY", 86},
            {"IDS_GLM_CONFIDENCE_INTERVAL", "Gli intervalli di confidenza sono"},
            {"IDS_OPTIONS_OVERALL", "(GLOBALE)"},
            {"IDS_CONFIDENCE_INTERVAL_PERCENT_SIGN", "%"},

            {"IDS_UNIVARIATE_OPTIONS_FACTORS_TOOLTIP", "Elenca tutti i fattori (nessuna covariata) selezionati per il modello."},
            {"IDS_UNIVARIATE_OPTIONS_TEST_TOOLTIP", "Seleziona i fattori e le iterazioni per i quali si desidera ottenere " +
                    "le medie marginali stimate. Per determinare le medie marginali stimate viene utilizzato un modello a effetti fissi."},
            {"IDS_UNIVARIATE_POSTHOC_FACTORS_TOOLTIP", "Elenca i fattori selezionati per i test."},


            /*********************************************************
             *
             * Univariate Heteroscedasticity Definitions
             *
             *********************************************************/

            {"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR", "Stime di parametro con errori standard robusti"},
            {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_KEY", 76},
            {"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC0", "HC0"},
            {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC0_KEY", 48},
            {"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC1", "HC1"},
            {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC1_KEY", 49},
            {"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC2", "HC2"},
            {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC2_KEY", 50},
            {"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC3", "HC3"},
            {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC3_KEY", 51},
            {"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC4", "HC4"},
            {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC4_KEY", 52},

            {"IDS_HETEROTEST", "Test dell'eteroschedasticità"},
            {"IDS_MODIFIED_BREUSCH_PAGAN_TEST", "Test Breusch-Pagan modificato"},
            {"IDK_MODIFIED_BREUSCH_PAGAN_TEST", 85},
            {"IDS_F_TEST", "Test F"},
            {"IDK_F_TEST", 86},
            {"IDS_BREUSCH_PAGAN_TEST", "Test Breusch-Pagan"},
            {"IDK_BREUSCH_PAGAN_TEST", 65},
            {"IDS_WHITE_TEST", "Test di White"},
            {"IDK_WHITE_TEST", 82},
            {"IDS_MODELBTN", "Modello..."},

            {"IDS_UNIVARIATE_AUXILIARY_TITLE", "Univariata: modello di regressione ausiliaria"},
            {"IDS_AUX_USE_PREDICTED_VALUES", "Utilizza valori previsti"},
            {"IDK_AUX_USE_PREDICTED_VALUES", 83},

            {"IDS_AUX_USE_UNIVARIATE_MODEL_BRSCH", "Utilizza modello univariata"},
            {"IDK_AUX_USE_UNIVARIATE_MODEL_BRSCH", 84},
            {"IDS_AUX_CUSTOM_MODEL_BRSCH", "Modello personalizzato"},
            {"IDK_AUX_CUSTOM_MODEL_BRSCH", 71},

            {"IDS_AUX_USE_UNIVARIATE_MODEL_MOD", "Utilizza modello univariata"},
            {"IDK_AUX_USE_UNIVARIATE_MODEL_MOD", 84},
            {"IDS_AUX_CUSTOM_MODEL_MOD", "Modello personalizzato"},
            {"IDK_AUX_CUSTOM_MODEL_MOD", 71},

            {"IDS_AUX_USE_UNIVARIATE_MODEL_F", "Utilizza modello univariata"},
            {"IDK_AUX_USE_UNIVARIATE_MODEL_F", 84},
            {"IDS_AUX_CUSTOM_MODEL_F", "Modello personalizzato"},
            {"IDK_AUX_CUSTOM_MODEL_F", 71},

            {"IDS_AUX_CUSTOM_MODEL_TITLE_MODBRSCH", "Modello personalizzato per il test Breusch-Pagan modificato"},
            {"IDS_AUX_CUSTOM_MODEL_TITLE_BRSCH", "Modello personalizzato per il test Breusch-Pagan"},
            {"IDS_AUX_CUSTOM_MODEL_TITLE_FTEST", "Modello personalizzato per il test F"},

            {"IDS_AUX_BUILD_TERMS", "Crea termini"},
            {"IDK_AUX_BUILD_TERMS", 68},
            {"IDS_AUX_BUILD_CUSTOM_TERMS", "Crea termini personalizzati"},
            {"IDK_AUX_BUILD_CUSTOM_TERMS", 67},
            {"IDS_AUX_FACT_AND_COVAR", "Fattori e covariate:"},
            {"IDK_AUX_FACT_AND_COVAR_KEY", 82},
            {"IDS_AUX_MODEL", "Modello:"},
            {"IDK_AUX_MODEL_KEY", 71},
            {"IDS_AUX_BY_BUTTON", "Per*"},
            {"IDK_AUX_BY_BUTTON_KEY", 69},
            {"IDS_AUX_WITH_IN_BUTTON", "(Entro)"},
            {"IDK_AUX_WITH_IN_BUTTON_KEY", 79},
            {"IDS_AUX_CLEAR_TERM_BUTTON", "Cancella termine"},
            {"IDK_AUX_CLEAR_TERM_BUTTON_KEY", 86},
            {"IDS_AUX_ADD_BUTTON", "Aggiungi"},
            {"IDK_AUX_ADD_BUTTON_KEY", 67},
            {"IDS_AUX_REMOVE_BUTTON", "Rimuovi"},
            {"IDK_AUX_REMOVE_BUTTON_KEY", 76},
            {"IDS_AUX_BUILD_TERM", "Crea termine"},
            {"IDS_AUX_INCLUDE_INTERCEPTS", "Includi intercetta"},
            {"IDK_AUX_INCLUDE_INTERCEPTS_KEY", 84},
            {"IDS_AUX_SUM_OF_SQUARES", "Somma dei quadrati:"},
            {"IDK_AUX_SUM_OF_SQUARES_KEY", 85},
            {"IDS_AUX_MIXED_MODEL_FACTORIAL", "Fattoriale"},
            {"IDS_AUX_MIXED_MODEL_MAIN_EFFECTS", "Effetti principali"},
            {"IDS_AUX_MIXED_MODEL_INTERACTION", "Interazione"},
            {"IDS_AUX_MIXED_MODEL_2_WAY", "Tutti - 2 vie"},
            {"IDS_AUX_MIXED_MODEL_3_WAY", "Tutti - 3 vie"},
            {"IDS_AUX_MIXED_MODEL_4_WAY", "Tutti - 4 vie"},
            {"IDS_AUX_MIXED_MODEL_5_WAY", "Tutti - 5 vie"},
            {"IDS_AUX_ALL_SQUARES", "Tutti i quadrati"},
            {"IDS_AUX_BUILD_TERM_TEXT", "Crea termine:"},

            {"ERR_AUX_FACTORS_NOT_ADDED_MSG", "La selezione contiene fattori. I fattori quadrati non vengono aggiunti."},

            {"ERR_GLM_UNUSED_FACTORS_AND_COVARIATE_MESSAGE",
                    "I seguenti fattori o le seguenti covariate non vengono " +
                            "utilizzati nel modello: %s"},

            /*****************************************************
             * 		
             * Multivariate String Definitions 		
             * 		
             ******************************************************/

            {"IDS_MULTIVARIATE_SOURCE_LIST_LABEL", " "},
            {"IDK_MULTIVARIATE_SOURCE_LIST_LABEL_KEY", 35},
            {"IDS_MULTIVARIATE", "Multivariata"},
            {"IDS_MULTIVARIATE_DEPENDENT_VARIABLE", "Variabili dipendenti:"},
            {"IDK_MULTIVARIATE_DEPENDENT_VARIABLE_KEY", 68},
            {"IDS_MULTIVARIATE_FIXED_FACTOR", "Fattori fissi:"},
            {"IDK_MULTIVARIATE_FIXED_FACTOR_KEY", 70},
            {"IDS_MULTIVARIATE_COVARIATE", "Covariate"},
            {"IDK_MULTIVARIATE_COVARIATE_KEY", 67},
            {"IDS_MULTIVARIATE_WLSWEIGHT", "Peso WLS:"},
            {"IDK_MULTIVARIATE_WLSWEIGHT_KEY", 87},
            {"IDS_MULTIVARIATE_CONTRAST_DEFAULT_SUFFIX", "Nessuno"},
            {"IDS_MULTIVARIATE_MODEL_TITLE", "Multivariata: Modello"},
            {"IDS_MULTIVARIATE_CONTRASTS_TITLE", "Multivariata: Contrasti"},
            {"IDS_MULTIVARIATE_PROFILEPLOTS_TITLE", "Multivariata: Grafici di profilo"},
            {"IDS_MULTIVARIATE_POST_HOC_TITLE", "Multivariata: Confronti multipli post hoc per le medie osservate"},
            {"IDS_MULTIVARIATE_FACTOR", "Fattori"},
            {"IDK_MULTIVARIATE_FACTOR_KEY", 70},
            {"IDS_MULTIVARIATE_POST_HOC_TEST_FOR", "Test post hoc per:"},
            {"IDK_MULTIVARIATE_POST_HOC_TEST_FOR_KEY", 80},
            {"IDS_MULTIVARIATE_EQUAL_VARIANCE_ASSUMED", "Varianze uguali presunte"},
            {"IDS_MULTIVARIATE_SAVE_TITLE", "Multivariata: Salva"},
            {"IDS_MULTIVARIATE_FILE_CHOOSER_TITLE", "Multivariata: Salva su file"},
            {"IDS_MULTIVARIATE_OPTIONS_TITLE", "Multivariata: Opzioni"},
            {"IDS_MULTIVARIATE_EMMEANS_TITLE", "Multivariata: Medie marginali stimate"},
            {"IDS_MULTIVARIATE_SSCP_MATRICES", "Matrici SSCP"},
            {"IDK_MULTIVARIATE_SSCP_MATRICES_KEY", 83},
            {"IDS_MULTIVARIATE_RESIDUAL_SSCP_MAT", "Matrice SSCP dei residui"},
            {"IDK_MULTIVARIATE_RESIDUAL_SSCP_MAT_KEY", 67},
            {"IDS_MULTIVARIATE_TRANSFORM_MATRIX", "Matrice di trasformazione"},
            {"IDK_MULTIVARIATE_TRANSFORM_MATRIX_KEY", 65},
            {"IDS_MULTIVARIATE_HOMOGENEITY_TESTS", "Test di omogeneità"},
            {"IDK_MULTIVARIATE_HOMOGENEITY_TESTS_KEY", 79},
            {"IDS_MULTIVARIATE_SPREAD_VS_LEVEL_PLOT", "Grafico di confronto tra diffusione e livello"},
            {"IDK_MULTIVARIATE_SPREAD_VS_LEVEL_PLOT_KEY", 70},
            {"IDS_MULTIVARIATE_RESIDUAL_PLOT", "Grafico dei residui"},
            {"IDK_MULTIVARIATE_RESIDUAL_PLOT_KEY", 82},
            {"IDS_MULTIVARIATE_LACK_OF_FIT", "Test di mancanza di adattamento"},
            {"IDK_MULTIVARIATE_LACK_OF_FIT_KEY", 76},
            {"IDS_MULTIVARIATE_GENERAL_ESTIMABLE_FUNCTION", "Funzione stimabile generale"},
            {"IDK_MULTIVARIATE_GENERAL_ESTIMABLE_FUNCTION_KEY", 71},
            {"IDS_MULTIVARIATE_SIGNIFICANCE_LEVEL_EDIT_LABEL", "Livello di significatività:"},
            {"IDK_MULTIVARIATE_SIGNIFICANCE_LEVEL_EDIT_LABEL_KEY", 86},
            {"IDS_MULTIVARIATE_CONFIDENCE_INTERVAL", "Gli intervalli di confidenza sono "},
            {"IDS_MULTIVARIATE_OPTIONS_OVERALL", "(GLOBALE)"},
            {"IDS_MULTIVARIATE_CONFIDENCE_INTERVAL_PERCENT_SIGN", "%"},


            /*****************************************************
             * 		
             * Repeated Measures String Definitions 		
             * 		
             ******************************************************/


            // Define factors 		
            {"ERR_REPEATED_MEASURE_DEFINE_ERR_MSG", "Vi sono delle modifiche in sospeso. Eliminarle?"},
            {"ERR_REPEATED_MEASURE_SKELETON_ALERT", "Questo insieme di fattori e misure genererà segnaposti(_?_)per variabili di dimensioni troppo grandi per la finestra di dialogo Misure ripetute"},
            {"ERR_REPEATED_MEASURE_DUPLICATES", "Il nome di questa variabile è uguale al nome di un'altra variabile che si sta creando."},
            {"ERR_REPEATED_MEASURE_DUPLICATES1", "L'elenco di destinazione accetta solo le variabili che non appaiono in un altro elenco di destinazione."},
            {
                    "ERR_REPEATED_MEASURE_INSERT_ALERT_SUB",
                    "L'elenco di destinazione accetta solo %1$s variabili e la " +
                            "selezione corrente ne contiene %2$s."
            },
            {"IDS_REPEATED_MEASURE_DEFINE_TITLE", "Misure ripetute: Definisci fattori"},
            {"IDS_REPEATED_MEASURE_DEFINE_FACTORNAME", "Nome fattore entro soggetti:"},
            {"IDK_REPEATED_MEASURE_DEFINE_FACTORNAME_KEY", 83},
            {"IDS_REPEATED_MEASURES_FILE_CHOOSER_TITLE", "Misure ripetute: Salva su file"},
            {"IDS_REPEATED_MEASURE_DEFINE_LEVELS", "Numero di livelli"},
            {"IDK_REPEATED_MEASURE_DEFINE_LEVELS_KEY", 76},
            {"IDS_REPEATED_MEASURE_DEFINE_MEASURENAME", "Nome misura:"},
            {"IDK_REPEATED_MEASURE_DEFINE_MEASURENAME_KEY", 78},

            // Define main dialog 		
            {"IDS_REPEATED_MEASURES_TITLE", "Misure ripetute"},
            {"IDS_REPEATED_MEASURES_WITHIN_SUBVAR", "Variabili entro soggetti"},
            {"IDK_REPEATED_MEASURES_WITHIN_SUBVAR_KEY", 83},
            {"IDS_REPEATED_MEASURES_BETWEEN_SUBFACT", "Fattori tra soggetti:"},
            {"IDK_REPEATED_MEASURES_BETWEEN_SUBFACT_KEY", 70},
            {"IDS_REPEATED_MEASURES_COVARIATES", "Covariate:"},
            {"IDK_REPEATED_MEASURES_COVARIATES_KEY", 67},

            // Dialog default names 		
            {"IDS_REP_DEFINE_FACTOR", "fattore1"},

            // Buttons 		
            {"IDS_REP_DEFINE", "Definisci"},
            {"IDK_REP_DEFINE_KEY", 70},
            {"IDS_REP_RESET", "Reimposta"},
            {"IDK_REP_RESET_KEY", 82},
            {"IDS_REP_CANCEL", "Annulla"},
            {"IDK_REP_CANCEL_KEY", 65},
            {"IDS_REP_HELP", "Guida"},
            {"IDK_REP_HELP_KEY", 156},

            {"ERR_REP_MEA_MODEL_NOT_SPECIFIED_MESSAGE", "Questa analisi non può essere eseguita finché non viene specificato un modello."},
            {"IDS_REPEATED_MEASURES_MODEL_SPECIFY", "Specifica modello"},
            {"IDS_REPEATED_MEASURES_MODEL_TITLE", "Misure ripetute: Modello"},
            {"IDS_REPEATED_MEASURES_MODEL_FULL_FACTORIAL", "Fattoriale completo"},
            {"IDK_REPEATED_MEASURES_MODEL_FULL_FACTORIAL_KEY", 70},
            {"IDS_REPEATED_MEASURES_MODEL_WIN_SUB", "Entro soggetti:"},
            {"IDK_REPEATED_MEASURES_MODEL_WIN_SUB_KEY", 69},
            {"IDS_REPEATED_MEASURES_MODEL_WIN_SUB_MOD", "Modello entro soggetti:"},
            {"IDK_REPEATED_MEASURES_MODEL_WIN_SUB_MOD_KEY", 77},
            {"IDS_REPEATED_MEASURES_MODEL_BET_SUB", "Tra soggetti:"},
            {"IDK_REPEATED_MEASURES_MODEL_BET_SUB_KEY", 84},
            {"IDS_REPEATED_MEASURES_MODEL_BET_SUB_MOD", "Modello tra soggetti:"},
            {"IDK_REPEATED_MEASURES_MODEL_BET_SUB_MOD_KEY", 83},
            {"IDS_REPEATED_MEASURES_MODEL_SUM_OF_SQUARES", "Somma dei quadrati:"},
            {"IDK_REPEATED_MEASURES_MODEL_SUM_OF_SQUARES_KEY", 81},
            {"IDS_REPEATED_MEASURES_MODEL_INTERACTION", "Interazione"},
            {"IDS_REPEATED_MEASURES_MODEL_MAIN_EFFECTS", "Effetti principali"},
            {"IDS_REPEATED_MEASURES_MODEL_2_WAY", "Tutti - 2 vie"},
            {"IDS_REPEATED_MEASURES_MODEL_3_WAY", "Tutti - 3 vie"},
            {"IDS_REPEATED_MEASURES_MODEL_4_WAY", "Tutti - 4 vie"},
            {"IDS_REPEATED_MEASURES_MODEL_5_WAY", "Tutti - 5 vie"},
            {"IDS_REPEATED_MEASURES_MODEL_COV", "Cov"},

            // Model Errors 		
            {"ERR_MODEL_MORE_THAN_TEN_ITEMS_WARNING", "È possibile selezionare un massimo di " +
                    "10 elementi per interazioni a n vie."},
            {"ERR_MODEL_DUPLICATE_MSG", "I termini nel modello devono essere univoci."},

            // Model Items 		
            {"IDS_REPEATED_MEASURES_MODEL_TYPE_ITEMS", new String[]{"Tipo I", "Tipo II", "Tipo III", "Tipo IV"}},

            {"IDS_REPEATED_MEASURES_MODEL_BUILD", "Crea termine/i"},

            // Common Model Errors 		
            {"ERR_COMMON_MODEL_ONLY_ONE_VAR_MSG", "È possibile copiare una sola variabile per volta."},
            {"ERR_COMMON_MODEL_FACTOR_UNIQUE_MSG", "Ogni fattore deve essere univoco."},
            {"ERR_COMMON_MODEL_NO_NESTING_COVAR_MSG", "Un effetto non può essere nidificato in una covariata."},

            // Contrasts dialog 		
            {"IDS_REP_MEA_CONTRASTS_TITLE", "Misure ripetute: Contrasti"},

            // Profile plots dialog 		
            {"IDS_REP_MEA_PROFILEPLOTS_TITLE", "Misure ripetute: Grafici di profilo"},
            {"IDS_REP_MEA_PLOT_FACTOR", "Fattori:"},
            {"IDK_REP_MEA_PLOT_FACTOR_KEY", 70},
            {"IDS_REP_MEA_PLOT_HORIZONTAL_AXIS", "Asse orizzontale:"},
            {"IDK_REP_MEA_PLOT_HORIZONTAL_AXIS_KEY", 65},
            {"IDS_REP_MEA_PLOT_SEPARATE_LINES", "Linee separate:"},
            {"IDK_REP_MEA_PLOT_SEPARATE_LINES_KEY", 83},
            {"IDS_REP_MEA_PLOT_SEPARATE_PLOTS", "Grafici separati:"},
            {"IDK_REP_MEA_PLOT_SEPARATE_PLOTS_KEY", 80},
            {"IDS_REP_MEA_PLOTS", "Grafici:"},
            {"IDK_REP_MEA_PLOTS_KEY", 70},
            {"IDS_REP_MEA_PLOT_ADD_BUTTON", "Aggiungi"},
            {"IDK_REP_MEA_PLOT_ADD_BUTTON_KEY", 65},
            {"IDS_REP_MEA_PLOT_CHANGE", "Modifica"},
            {"IDK_REP_MEA_PLOT_CHANGE_KEY", 86},
            {"IDS_REP_MEA_PLOT_REMOVE_BUTTON", "Rimuovi"},
            {"IDK_REP_MEA_PLOT_REMOVE_BUTTON_KEY", 82},
            {
                    "ERR_REP_MEA_PLOT_MESSAGE",
                    "L'ultima operazione di aggiunta o modifica non è stata " +
                            "completata e verrà eliminata. Fare clic su Annulla per " +
                            "ritornare alla finestra di dialogo e completare l'operazione."
            },
            {"IDS_REP_MEA_PLOT_CHARTTYPE", "Tipo di grafico:"},
            {"IDS_REP_MEA_PLOT_LINECHART", "Grafico a linee"},
            {"IDK_REP_MEA_PLOT_LINECHART_KEY", 90},
            {"IDS_REP_MEA_PLOT_BARCHART", "Grafico a barre"},
            {"IDK_REP_MEA_PLOT_BARCHART_KEY", 67},
            {"IDS_REP_MEA_PLOT_ERRORBARS", "Barre degli errori"},
            {"IDS_REP_MEA_PLOT_INCLUDE_ERROR", "Includi barre degli errori"},
            {"IDK_REP_MEA_PLOT_INCLUDE_ERROR_KEY", 73},
            {"IDS_REP_MEA_PLOT_CONFI_INTERVAL", "Intervallo di confidenza ({0}%)"},
            {"IDS_REP_MEA_PLOT_CONFI_INTERVA_TOOLTIP", "L'intervallo di confidenza si basa sul livello di significatività impostato nella finestra di dialogo Opzioni"},
            {"IDK_REP_MEA_PLOT_CONFI_INTERVAL_KEY", 71},
            {"IDS_REP_MEA_PLOT_STAND_ERROR", "Errore standard"},
            {"IDK_REP_MEA_PLOT_STAND_ERROR_KEY", 86},
            {"IDS_REP_MEA_PLOT_MULTIPLIER", "Moltiplicatore:"},
            {"IDK_REP_MEA_PLOT_MULTIPLIER_KEY", 85},
            {"IDS_REP_MEA_PLOT_INCLUDE_REFLINE", "Includi riga di riferimento per la media principale"},
            {"IDK_REP_MEA_PLOT_INCLUDE_REFLINE_KEY", 84},
            {"IDS_REP_MEA_PLOT_YAXIS_START0", "Asse Y inizia a 0"},
            {"IDK_REP_MEA_PLOT_YAXIS_START0_KEY", 82},

            // Post Hoc Multiple Comparisons for Observed MEans dialog		

            {
                    "IDS_REP_MEA_POST_HOC_TITLE",
                    "Misure ripetute: Confronti multipli post hoc per medie osservate"
            },

            // Save dialog 		
            {"IDS_REP_MEA_SAVE_TITLE", "Misure ripetute: Salva"},

            {"IDS_REP_MEA_SAVE_FILE_CHOOSER_TITLE", "Fattoriale generale: Salva su file"},
            {"IDS_REP_MEA_SAVE_FILE_FILTER_DESC", "SPSS Statistics (*.sav)"},
            {"IDS_REP_MEA_SAVE_SAVE_FILE_EXTENSION", ".sav"},

            // Options dialog 		
            {"IDS_REP_MEA_OPTIONS_TITLE", "Misure ripetute: Opzioni"},

            // Compare Main Effects dialog 		

            {"IDS_REP_MEA_EMMEANS_TITLE", "Misure ripetute: Medie marginali stimate"},
            {"IDS_REP_MEA_OPT_ESTIMATED_MARGINAL_MEANS", "Medie marginali stimate"},
            {"IDS_REP_MEA_OPT_FACTORS_AND_FACTOR_INTERACTIONS", "Fattori e interazioni dei fattori:"},
            {"IDK_REP_MEA_OPT_FACTORS_AND_FACTOR_INTERACTIONS_KEY", 70},
            {"IDS_REP_MEA_OPT_DISPLAY_MEANS_FOR", "Visualizza medie per:"},
            {"IDK_REP_MEA_OPT_DISPLAY_MEANS_FOR_KEY", 77},
            {"IDS_REP_MEA_OPT_COMPARE_MAIN_EFFECTS", "Confronta effetti principali"},
            {"IDK_REP_MEA_OPT_COMPARE_MAIN_EFFECTS_KEY", 79},
            {"IDS_REP_MEA_OPT_CONFIDENCE_INTERVAL_ADJUSTMENT", "Adattamento intervallo di confidenza:"},
            {"IDK_REP_MEA_OPT_CONFIDENCE_INTERVAL_ADJUSTMENT_KEY", 78},
            {"IDS_REP_MEA_OPT_CONFIDENCE_COMBO_ITEMS", new String[]{"LSD (nessuno)", "Bonferroni", "Sidak"}},
            {"IDS_REP_MEA_OPT_DISPLAY", "Visualizza"},
            {"IDS_REP_MEA_OPT_DISCRIPTIVE_STATITICS", "Statistiche descrittive"},
            {"IDK_REP_MEA_OPT_DISCRIPTIVE_STATITICS_KEY", 83},
            {"IDS_REP_MEA_OPT_ESTIMATE_OF_EFFECT_SIZE", "Stime della dimensione degli effetti"},
            {"IDK_REP_MEA_OPT_ESTIMATE_OF_EFFECT_SIZE_KEY", 69},
            {"IDS_REP_MEA_OPT_OBSERVED_POWER", "Potenza osservata"},
            {"IDK_REP_MEA_OPT_OBSERVED_POWER_KEY", 80},
            {"IDS_REP_MEA_OPT_PARAMETER_ESTIMATES", "Stime dei parametri"},
            {"IDK_REP_MEA_OPT_PARAMETER_ESTIMATES_KEY", 84},
            {"IDS_REP_MEA_OPT_CONTRACT_COEFFICIENT_MATRIX", "Matrice del coefficiente di contrasto"},
            {"IDK_REP_MEA_OPT_CONTRACT_COEFFICIENT_MATRIX_KEY", 79},
            {"IDS_REP_MEA_OPT_SSCP_MAT", "Matrici SSCP"},
            {"IDK_REP_MEA_OPT_SSCP_MAT_KEY", 83},
            {"IDS_REP_MEA_OPT_RES_SSCP_MAT", "Matrice SSCP dei residui"},
            {"IDK_REP_MEA_OPT_RES_SSCP_MAT_KEY", 67},
            {"IDS_REP_MEA_OPT_TRAN_MAT", "Matrice di trasformazione"},
            {"IDK_REP_MEA_OPT_TRAN_MAT_KEY", 65},
            {"IDS_REP_MEA_OPT_HOMOGENEITY_TESTS", "Test di omogeneità"},
            {"IDK_REP_MEA_OPT_HOMOGENEITY_TESTS_KEY", 84},
            {"IDS_REP_MEA_OPT_SPREAD_VS_LEVEL_PLOT", "Grafico di confronto tra diffusione e livello"},
            {"IDK_REP_MEA_OPT_SPREAD_VS_LEVEL_PLOT_KEY", 70},
            {"IDS_REP_MEA_OPT_RESIDUAL_PLOT", "Grafico dei residui"},
            {"IDK_REP_MEA_OPT_RESIDUAL_PLOT_KEY", 82},
            {"IDS_REP_MEA_OPT_LACK_OF_FIT", "Test di mancanza di adattamento"},
            {"IDK_REP_MEA_OPT_LACK_OF_FIT_KEY", 68},
            {"IDS_REP_MEA_OPT_GENERAL_ESTIMABLE_FUNCTION", "Funzione stimabile generale"},
            {"IDK_REP_MEA_OPT_GENERAL_ESTIMABLE_FUNCTION_KEY", 70},
            {"IDS_REP_MEA_OPT_SIGNIFICANCE_LEVEL_EDIT_LABEL", "Livello di significatività:"},
            {"IDK_REP_MEA_OPT_SIGNIFICANCE_LEVEL_EDIT_LABEL_KEY", 86},
            {"IDS_REP_MEA_OPT_CONFIDENCE_INTERVAL", "Gli intervalli di confidenza sono "},
            {"IDS_REP_MEA_OPT_OPTIONS_OVERALL", "(GLOBALE)"},
            {"IDS_REP_MEA_OPT_CONFIDENCE_INTERVAL_PERCENT_SIGN", "%"},

            // Common shared between all dialogs 		
            {"IDK_RESET_KEY", 82},
            {"IDK_HELP_KEY", 156},

            // Variance Components dialog 		
            {"IDS_GLM_VC", "Componenti della varianza"},
            {"IDS_GLM_VC_SRCLIST_LABEL", ""},
            {"IDK_GLM_VC_SRCLIST_LABEL_KEY", 35},
            {"IDS_GLM_VC_DEPENDENT_LABEL", "Variabile dipendente:"},
            {"IDK_GLM_VC_DEPENDENT_LABEL_KEY", 68},
            {"IDS_GLM_VC_FIXED_FAC_LABEL", "Fattori fissi:"},
            {"IDK_GLM_VC_FIXED_FAC_LABEL_KEY", 70},
            {"IDS_GLM_VC_RANDOM_FAC_LABEL", "Fattori casuali:"},
            {"IDK_GLM_VC_RANDOM_FAC_LABEL_KEY", 65},
            {"IDS_GLM_VC_COVARIATE_LABEL", "Covariate"},
            {"IDK_GLM_VC_COVARIATE_LABEL_KEY", 67},
            {"IDS_GLM_VC_WLS_WEIGHT_LABEL", "Peso WLS:"},
            {"IDK_GLM_VC_WLS_WEIGHT_LABEL_KEY", 87},


            {
                    "ERR_GLM_VC_FACTORS_NOT_USED_WARNING",
                    "I seguenti fattori non vengono utilizzati nel modello: %s"
            },

            // Variance Components Save dialog 		
            {"IDS_GLM_VC_SAVE", "Componenti della varianza: Salva"},
            {"IDS_GLM_VC_SAVE_EST_CHECK", "Stime del componente della varianza"},
            {"IDK_GLM_VC_SAVE_EST_CHECK_KEY", 69},
            {"IDS_GLM_VC_SAVE_COMP_COV_CHECK", "Covarianza componente"},
            {"IDK_GLM_VC_SAVE_COMP_COV_CHECK_KEY", 67},
            {"IDS_GLM_VC_SAVE_COV_MAT_RADIO", "Matrice di covarianza"},
            {"IDK_GLM_VC_SAVE_COV_MAT_RADIO_KEY", 86},
            {"IDS_GLM_VC_SAVE_COR_MAT_RADIO", "Matrice di correlazione"},
            {"IDK_GLM_VC_SAVE_COR_MAT_RADIO_KEY", 79},


            {"IDS_GLM_VC_SAVE_DEST_FOR_VAL_LABEL", "Destinazione per i valori creati"},
            {"IDS_GLM_VC_SAVE_CREATE_NEW_DATASET_RADIO", "Crea un nuovo dataset"},
            {"IDK_GLM_VC_SAVE_CREATE_NEW_DATASET_RADIO_KEY", 82},
            {"IDS_GLM_VC_SAVE_DATASET_NAME", "Nome dataset:"},
            {"IDK_GLM_VC_SAVE_DATASET_NAME_KEY", 68},
            {"IDS_GLM_VC_SAVE_WRITE_NEW_DATA_FILE_RADIO", "Scrivi un nuovo file di dati"},
            {"IDK_GLM_VC_SAVE_WRITE_NEW_DATA_FILE_RADIO_KEY", 83},
            {"IDS_GLM_VC_SAVE_FILE_BUTTON", "File..."},
            {"IDK_GLM_VC_SAVE_FILE_BUTTON_KEY", 70},
            {"IDS_GLM_VC_SAVE_FILE_CHOOSER_TITLE", "Componenti della varianza: Salva su file"},
            {"IDS_GLM_VC_SAVE_FILE_FILTER_DESC", "SPSS Statistics (*.sav)"},
            {"IDS_GLM_VC_SAVE_FILE_EXTENSION", ".sav"},

            // Variance components options dialog 		
            {"IDS_GLM_VC_OPTIONS", "Componenti della varianza: Opzioni"},
            {"IDS_GLM_VC_OPTIONS_METHOD_PANEL", "Metodo"},
            {"IDS_GLM_VC_OPTIONS_MINQUE_RADIO", "MINQUE"},
            {"IDK_GLM_VC_OPTIONS_MINQUE_RADIO_KEY", 77},
            {"IDS_GLM_VC_OPTIONS_ANOVA_RADIO", "ANOVA"},
            {"IDK_GLM_VC_OPTIONS_ANOVA_RADIO_KEY", 65},
            {"IDS_GLM_VC_OPTIONS_MAX_LIKELIHOOD_RADIO", "Massima verosimiglianza"},
            {"IDK_GLM_VC_OPTIONS_MAX_LIKELIHOOD_RADIO_KEY", 77},
            {"IDS_GLM_VC_OPTIONS_RES_MAX_LIKELIHOOD_RADIO", "Massima verosimiglianza limitata"},
            {"IDK_GLM_VC_OPTIONS_RES_MAX_LIKELIHOOD_RADIO_KEY", 82},
            {"IDS_GLM_VC_OPTIONS_RAND_EFF_PRIOR_PANEL", "Probabilità a priori effetto casuale"},
            {"IDS_GLM_VC_OPTIONS_UNIFORM_RADIO", "Uniforme"},
            {"IDK_GLM_VC_OPTIONS_UNIFORM_RADIO_KEY", 85},
            {"IDS_GLM_VC_OPTIONS_ZERO_RADIO", "Zero"},
            {"IDK_GLM_VC_OPTIONS_ZERO_RADIO_KEY", 90},
            {"IDS_GLM_VC_OPTIONS_SUM_OF_SQUARES_PANEL", "Somma dei quadrati"},
            {"IDS_GLM_VC_OPTIONS_TYPE_I_RADIO", "Tipo I"},
            {"IDK_GLM_VC_OPTIONS_TYPE_I_RADIO_KEY", 84},
            {"IDS_GLM_VC_OPTIONS_TYPE_III_RADIO", "Tipo III"},
            {"IDK_GLM_VC_OPTIONS_TYPE_III_RADIO_KEY", 79},
            {"IDS_GLM_VC_OPTIONS_CRITERIA_PANEL", "Criteri"},
            {"IDS_GLM_VC_OPTIONS_CONVERGENCE_LABEL", "Convergenza:"},
            {"IDK_GLM_VC_OPTIONS_CONVERGENCE_LABEL_KEY", 86},
            {"IDS_GLM_VC_OPTIONS_MAX_ITERATIONS_LABEL", "Numero massimo di iterazioni:"},
            {"IDK_GLM_VC_OPTIONS_MAX_ITERATIONS_LABEL_KEY", 83},
            {"IDS_GLM_VC_OPTIONS_CONV+1", "1E-6"},
            {"IDS_GLM_VC_OPTIONS_CONV+2", "1E-7"},
            {"IDS_GLM_VC_OPTIONS_CONV+3", "1E-8"},
            {"IDS_GLM_VC_OPTIONS_CONV+4", "1E-9"},
            {"IDS_GLM_VC_OPTIONS_CONV+5", "1E-10"},
            {"IDS_GLM_VC_OPTIONS_DISPLAY_PANEL", "Visualizza"},
            {"IDS_GLM_VC_OPTIONS_SUM_OF_SQ_CHECK", "Somme dei quadrati"},
            {"IDK_GLM_VC_OPTIONS_SUM_OF_SQ_CHECK_KEY", 83},
            {"IDS_GLM_VC_OPTIONS_EXPECTED_MEAN_SQ_CHECK", "Medie quadratiche previste"},
            {"IDK_GLM_VC_OPTIONS_EXPECTED_MEAN_SQ_CHECK_KEY", 67},
            {"IDS_GLM_VC_OPTIONS_ITERATION_HISTORY_CHECK", "Cronologia delle iterazioni"},
            {"IDK_GLM_VC_OPTIONS_ITERATION_HISTORY_CHECK_KEY", 73},
            {"IDS_GLM_VC_OPTIONS_IN_STEPS_OF_LABEL", "Nelle fasi di:"},
            {"IDK_GLM_VC_OPTIONS_IN_STEPS_OF_LABEL_KEY", 70},

            {"ERR_GLM_VC_OPTIONS_TEXT_OUT_OF_RANGE_WARNING", "Un valore in una casella di testo non è compreso nell'intervallo."},

            // Variance Components Model dialog 		
            {"IDS_GLM_VC_MODEL", "Componenti della varianza: Modello"},


            /*****************************************************
             * 		
             * Model Selection Loglinear Analysis String Definitions 		
             * 		
             ******************************************************/
            {"IDS_LOGLINEAR_MODELSELECTION", "Selezione modello: Analisi loglineare"},

            {"IDS_LOGLINEAR_MODELSELECTION_SOURCE_LIST_LABEL", ""},
            {"IDK_LOGLINEAR_MODELSELECTION_SOURCE_LIST_LABEL _KEY", 35},

            {"IDS_LOGLINEAR_MODEL_FACTORS", "Fattori "},
            {"IDK_LOGLINEAR_MODEL_FACTORS_KEY", 70},
            {"IDS_DEFINE_RANGE_BUTTON", "Definisci intervallo..."},
            {"IDK_DEFINE_RANGE_BUTTON_KEY", 69},
            {"IDS_NUMBER_OF_CELLS", "Numero di celle: "},

            {"IDS_CELL_WEIGHTS", "Pesi delle celle: "},
            {"IDK_CELL_WEIGHTS_KEY", 80},

            {"IDS_MODEL_BUILDING", "Creazione del modello"},
            {"IDS_USE_BACKWARD", "Utilizza eliminazione all'indietro: "},
            {"IDK_USE_BACKWARD_KEY", 85},
            {"IDS_ENTER_SINGLE_STEP", "Immetti in una singola fase"},
            {"IDK_ENTER_SINGLE_STEP_KEY", 78},

            {"IDS_MAXIMUM_STEPS", "Numero massimo di fasi: "},
            {"IDK_MAXIMUM_STEPS_KEY", 65},
            {"IDS_PROBABILITY_REMOVAL", "Probabilità per la rimozione: "},
            {"IDK_PROBABILITY_REMOVAL_KEY", 80},

            {"IDS_DEFINE_RANGE", "Analisi loglineare: Definisci intervallo"},

            {"IDS_LOGLINEAR_ANALYSIS_MODEL", "Analisi loglineare: Modello"},
            {"IDS_LOG_MODEL_FACTORS", "Fattori"},
            {"IDK_LOG_MODEL_FACTORS_KEY", 70},
            {"IDS_LOG_MODEL_TERMS", "Classe di generazione"},
            {"IDS_LOG_BUILD_TERMS", "Crea termine/i"},
            {"IDS_MODEL_SPECIFY", "Specifica modello"},
            {"IDS_MODEL_SATURATED", "Saturato"},
            {"IDK_MODEL_SATURATED_KEY", 83},
            {"IDS_MODEL_CUSTOM", "Personalizzato"},
            {"IDK_MODEL_CUSTOM_KEY", 80},
            {"IDS_MODEL_FACTORS", "Fattori e covariate"},
            {"IDK_MODEL_FACTORS_KEY", 70},
            {"IDS_MODEL_BUILD", "Crea termine/i"},
            {"IDS_MODEL_INTERACTION", "Interazione"},
            {"IDS_MODEL_MAIN_EFFECTS", "Effetti principali"},
            {"IDS_MODEL_TERMS", "Termini nel modello:"},
            {"IDK_MODEL_TERMS_KEY", 84},
            {"IDS_MODEL_2_WAY", "Tutti - 2 vie"},
            {"IDS_MODEL_3_WAY", "Tutti - 3 vie"},
            {"IDS_MODEL_4_WAY", "Tutti - 4 vie"},
            {"IDS_MODEL_5_WAY", "Tutti - 5 vie"},
            {"IDS_MODEL_COV", "Cov"},
            {"ERR_MODEL_DUPLICATE_MSG1", "I termini del modello devono essere univoci."},
            {"ERR_MODEL_DUPLICATE_MSG2", "Al modello verranno aggiunti solo i termini univoci."},
            {"IDS_MODEL_WARN_TITLE", "Avviso"},
            {"IDS_COMPLEX_SAMPLES_COMMON_MODEL_BUILD_NESTED_LABEL", "Crea termine nidificato"},

            // Model Options dialog 		

            {"IDS_LOGLINEAR_MODEL_OPTIONS", "Analisi loglineare: Opzioni"},
            {"IDS_OPTION_DISPLAY", "Visualizza"},

            {"IDS_DISPLAY_FREQ_CHBOX", "Frequenze"},
            {"IDK_DISPLAY_FREQ_CHBOX_KEY", 70},
            {"IDS_DISPLAY_RESIDUALS_CHBOX", "Residui"},
            {"IDK_DISPLAY_RESIDUALS_CHBOX_KEY", 82},
            {"IDS_PLOT", "Grafico"},
            {"IDS_PLOT_RESIDUALS_CHBOX", "Residui"},
            {"IDK_PLOT_RESIDUALS_CHBOX_KEY", 83},
            {"IDS_PLOT_NORMAL_PROB_CHBOX", "Probabilità normale"},
            {"IDK_PLOT_NORMAL_PROB_CHBOX_KEY", 78},

            {"IDS_DISPLAY_SATURATED_MODEL", "Visualizzazione per il modello saturato"},
            {"IDS_DISPLAY_SATURATED_MODEL_PARA_CHBOX", "Stime dei parametri"},
            {"IDK_DISPLAY_SATURATED_MODEL_PARA_CHBOX_KEY", 80},
            {"IDS_DISPLAY_SATURATED_MODEL_ASSO_CHBOX", "Tabella di associazione"},
            {"IDK_DISPLAY_SATURATED_MODEL_ASSO_CHBOX_KEY", 65},

            {"IDS_MODEL_CRITERIA", "Criteri del modello"},
            {"IDS_MODEL_CRITERIA_MAX_ITERATIONS", "Numero massimo di iterazioni: "},
            {"IDK_MODEL_CRITERIA_MAX_ITERATIONS_KEY", 77},
            {"IDS_MODEL_CRITERIA_CONVERGENCE", "Convergenza: "},
            {"IDK_MODEL_CRITERIA_CONVERGENCE_KEY", 67},
            {"IDS_MODEL_CRITERIA_DELTA", "Delta: "},
            {"IDK_MODEL_CRITERIA_DELTA_KEY", 68},
            {"IDS_MODEL_CONVERGENCE_DEFAUT", "Impostazione predefinita"},

            /*****************************************************
             * 		
             * Loglinear Logit String Definitions 		
             * 		
             ******************************************************/

            {"IDS_ANALYZE_LOGLINEAR_LOGIT_TITLE", "Analisi loglineare logit"},

            {"IDS_LOGIT_MODEL_SATURATED", "Saturato"},
            {"IDK_LOGIT_MODEL_SATURATED_KEY", 83},
            {"IDS_LOGIT_DEPEND_LABEL", "Dipendente:"},
            {"IDK_LOGIT_DEPEND_LABEL_KEY", 68},
            {"IDS_LOGIT_FACTOR_LABEL", "Fattori"},
            {"IDK_LOGIT_FACTOR_LABEL_KEY", 70},

            {"IDS_MOD_INCLUDE_CHECK", "Includi costante per dipendente"},
            {"IDK_MOD_INCLUDE_CHECK_KEY", 73},
            {"IDS_LOGIT_COVARIATE_LABEL", "Covariate di cella:"},
            {"IDK_LOGIT_COVARIATE_LABEL_KEY", 67},
            {"IDS_LOGIT_STRUCTURE_LABEL", "Struttura di cella:"},
            {"IDK_LOGIT_STRUCTURE_LABEL_KEY", 84},
            {"IDS_LOGIT_CONTRAST_LABEL", "Variabili di contrasto:"},
            {"IDK_LOGIT_CONTRAST_LABEL_KEY", 86},

            {
                    "ERR_LOGIT_COVARIATE_WARNING",
                    "Impossibile stimare le covariate per un modello saturato. " +
                            "Specificare un modello personalizzato o rimuovere la covariata"
            },
            {
                    "ERR_LOGIT_DEPEND_FACTOR_WARNING",
                    "Il numero totale di variabili dipendente e fattore deve essere " +
                            "inferiore o uguale a 10."
            },
            {
                    "ERR_LOGIT_MODEL_NOT_INCLUDED_ERROR",
                    "I seguenti fattori non vengono utilizzati nel modello: %s"
            },

            {"IDS_LOGIT_SOURCE_LABEL", ""},
            {"IDK_LOGIT_SOURCE_LABEL_KEY", 35},

            {"ERR_LOGIT_MODEL_NOT_SPECIFIED_WARNING", "Questa analisi non può essere eseguita finché non viene specificato un modello."},

            /* Save Dialog */
            {"IDS_LOGIT_SAVE_TITLE", "Analisi loglineare logit: Salva"},
            {"IDS_SAVE_RESIDUALS", "Residui"},
            {"IDK_SAVE_RESIDUALS_KEY", 82},
            {"IDS_SAVE_STANDARD_RESIDUALS", "Residui standardizzati"},
            {"IDK_SAVE_STANDARD_RESIDUALS_KEY", 83},
            {"IDS_SAVE_ADJUSTED_RESIDUALS", "Residui adattati"},
            {"IDK_SAVE_ADJUSTED_RESIDUALS_KEY", 65},
            {"IDS_SAVE_DEVIANCE_RESIDUALS", "Residui di devianza"},
            {"IDK_SAVE_DEVIANCE_RESIDUALS_KEY", 68},
            {"IDS_SAVE_PREDICTED_RESIDUALS", "Valori previsti"},
            {"IDK_SAVE_PREDICTED_RESIDUALS_KEY", 80},

            /* Model Dialog */

            {"IDS_LOGLINEAR_LOGIT_MODEL_TITLE", "Analisi loglineare logit: Modello"},
            {"IDS_MODEL_SATURAT", "Saturato"},
            {"IDS_MODEL_SPECIFY", "Specifica modello"},
            {"IDS_MODEL_SATURATED", "Saturato"},
            {"IDK_MODEL_SATURATED_KEY", 83},
            {"IDS_MODEL_CUSTOM", "Crea termini"},
            {"IDK_MODEL_CUSTOM_KEY", 67},
            {"IDS_MODEL_BUILD_CUSTOM_TERM", "Crea termini personalizzati"},
            {"IDK_MODEL_BUILD_CUSTOM_TERM_KEY", 71},
            {"IDS_MODEL_FACTORS", "Fattori e covariate:"},
            {"IDK_MODEL_FACTORS_KEY", 70},
            {"IDS_MODEL_BUILD", "Crea termine/i"},
            {"IDS_MODEL_TERMS", "Termini nel modello:"},
            {"IDK_MODEL_TERMS_KEY", 84},
            {"IDS_MODEL_INTERACTION", "Interazione"},
            {"IDS_MODEL_MAIN_EFFECTS", "Effetti principali"},
            {"IDS_MODEL_2_WAY", "Tutti - 2 vie"},
            {"IDS_MODEL_3_WAY", "Tutti - 3 vie"},
            {"IDS_MODEL_4_WAY", "Tutti - 4 vie"},
            {"IDS_MODEL_5_WAY", "Tutti - 5 vie"},
            {"IDS_MODEL_COV", "Cov"},
            {"IDS_MODEL_CUSTOM_TERM_BY_BUTTON", "Per *"},
            {"IDK_MODEL_CUSTOM_TERM_BY_BUTTON_KEY", 82},
            {"IDS_MODEL_CUSTOM_TERM_WITHIN_BUTTON", "(Entro)"},
            {"IDK_MODEL_CUSTOM_TERM_WITHIN_BUTTON_KEY", 82},
            {"IDS_MODEL_CUSTOM_TERM_CLEAR_BUTTON", "Cancella termine"},
            {"IDK_MODEL_CUSTOM_TERM_CLEAR_BUTTON_KEY", 71},
            {"IDS_MODEL_CUSTOM_TERM_ADD_BUTTON", "Aggiungi"},
            {"IDK_MODEL_CUSTOM_TERM_ADD_BUTTON_KEY", 67},
            {"IDS_MODEL_CUSTOM_TERM_REMOVE_BUTTON", "Rimuovi"},
            {"IDK_MODEL_CUSTOM_TERM_REMOVE_BUTTON_KEY", 76},
            {"IDS_BUILD_TERM", "Crea termine:"},

            /* Options Dialog */

            {"IDS_OPTION_TITLE", "Analisi loglineare logit: Opzioni"},
            {"IDS_OPT_FREQ_CHECK", "Frequenze"},
            {"IDK_OPT_FREQ_CHECK_KEY", 70},
            {"IDS_OPT_RESIDU_CHECK", "Residui"},
            {"IDK_OPT_RESIDU_CHECK_KEY", 82},
            {"IDS_OPT_MATRIX_CHECK", "Matrice del disegno"},
            {"IDK_OPT_MATRIX_CHECK_KEY", 71},
            {"IDS_OPT_ESTIMAT_CHECK", "Stime"},
            {"IDK_OPT_ESTIMAT_CHECK_KEY", 69},
            {"IDS_OPT_ITERATE_CHECK", "Cronologia delle iterazioni"},
            {"IDK_OPT_ITERATE_CHECK_KEY", 67},
            {"IDS_OPT_ADJUST_CHECK", "Residui adattati"},
            {"IDK_OPT_ADJUST_CHECK_KEY", 83},
            {"IDS_OPT_NORM_ADJUST", "Probabilità normale per adattato"},
            {"IDK_OPT_NORM_ADJUST_KEY", 78},
            {"IDS_OPT_DEVIANCE_CHECK", "Residui di devianza"},
            {"IDK_OPT_DEVIANCE_CHECK_KEY", 68},
            {"IDS_OPT_NORM_DEVIANCE", "Probabilità normale per devianza"},
            {"IDK_OPT_NORM_DEVIANCE_KEY", 80},
            {"IDS_OPT_DISPLAY_TITLE", "Visualizza"},
            {"IDS_OPT_PLOT_TITLE", "Grafico"},
            {"IDS_OPT_CONFI_INTER_LABEL", "Intervallo di confidenza:"},
            {"IDK_OPT_CONFI_INTER_LABEL_KEY", 73},
            {"IDS_OPT_PERCENT_LABEL", "%"},
            {"IDS_OPT_CRITERIA_TITLE", "Criteri"},
            {"IDS_OPT_MAX_ITER_LABEL", "Numero massimo di iterazioni:"},
            {"IDK_OPT_MAX_ITER_LABEL_KEY", 77},
            {"IDS_OPT_CONVERG_LABEL", "Convergenza:"},
            {"IDK_OPT_CONVERG_LABEL_KEY", 67},
            {"IDS_OPT_DELTA_LABEL", "Delta:"},
            {"IDK_OPT_DELTA_LABEL_KEY", 84},

            /*****************************************************
             * 		
             * Loglinear General String Definitions 		
             * 		
             ******************************************************/

            {"IDS_LOGLINEAR_GENERAL", "Analisi loglineare generale"},

            {"IDS_LOGLINEAR_GENERAL_SRCLIST_LABEL", ""},
            {"IDK_LOGLINEAR_GENERAL_SRCLIST_LABEL_KEY", 35},

            /* Main Page Text */
            {"IDS_LOGLINEAR_FACTOR", "Fattori"},
            {"IDK_LOGLINEAR_FACTOR_KEY", 70},
            {"IDS_LOGLINEAR_COV", "Covariate di cella:"},
            {"IDK_LOGLINEAR_COV_KEY", 67},
            {"IDS_LOGLINEAR_STRUCTURE", "Struttura di cella:"},
            {"IDK_LOGLINEAR_STRUCTURE_KEY", 84},
            {"IDS_LOGLINEAR_VAR", "Variabili di contrasto:"},
            {"IDK_LOGLINEAR_VAR_KEY", 86},
            {"IDS_LOGLINEAR_DISTRIB", "Distribuzione dei conteggi delle celle"},
            {"IDS_LOGLINEAR_POISSON", "Poisson"},
            {"IDK_LOGLINEAR_POISSON_KEY", 73},
            {"IDS_LOGLINEAR_MULT", "Multinomiale"},
            {"IDK_LOGLINEAR_MULT_KEY", 78},
            {
                    "ERR_LOGLINEAR_GENERAL_MODEL_NOT_SPECIFIED_WARNING",
                    "Questa analisi non può essere eseguita finché non viene specificato un modello."
            },
            {
                    "ERR_LOGLINEAR_GENERAL_TERM_WITH_MORE_THAN_ONE_COVARIATE_WARNING",
                    "Impossibile specificare un termine che interessa più di una covariata."
            },
            {
                    "ERR_LOGLINEAR_GENERAL_CREATE_TERMS_ALLOWED_WARNING",
                    "Impossibile specificare termini che interessano più di una " +
                            "covariata. Creare solo i termini consentiti?"
            },

            /* Save Dialog */
            {"IDS_LOGLINEAR_GENERAL_SAVE", "Analisi loglineare generale: Salva"},
            {"IDS_LOGLINEAR_SAVE_RESIDUALS", "Residui"},
            {"IDK_LOGLINEAR_SAVE_RESIDUALS_KEY", 82},
            {"IDS_LOGLINEAR_SAVE_STANDARD", "Residui standardizzati"},
            {"IDK_LOGLINEAR_SAVE_STANDARD_KEY", 83},
            {"IDS_LOGLINEAR_SAVE_ADJUSTED", "Residui adattati"},
            {"IDK_LOGLINEAR_SAVE_ADJUSTED_KEY", 65},
            {"IDS_LOGLINEAR_SAVE_DEVIANCE", "Residui di devianza"},
            {"IDK_LOGLINEAR_SAVE_DEVIANCE_KEY", 68},
            {"IDS_LOGLINEAR_SAVE_PREDICTED", "Valori previsti"},
            {"IDK_LOGLINEAR_SAVE_PREDICTED_KEY", 80},

            /* Model Dialog */
            {"IDS_LOGLINEAR_GENERAL_MODEL", "Analisi loglineare generale: Modello"},

            /* Options Dialog */
            {"IDS_LOGLINEAR_GENERAL_OPTIONS", "Analisi loglineare generale: Opzioni"},
            {"IDS_LOGLINEAR_OPTIONS_DISPLAY", "Visualizza"},
            {"IDS_LOGLINEAR_OPTIONS_FREQUEMCIES", "Frequenze"},
            {"IDK_LOGLINEAR_OPTIONS_FREQUEMCIES_KEY", 70},
            {"IDS_LOGLINEAR_OPTIONS_RESIDUALS", "Residui"},
            {"IDK_LOGLINEAR_OPTIONS_RESIDUALS_KEY", 82},
            {"IDS_LOGLINEAR_OPTIONS_DESIGN", "Matrice del disegno"},
            {"IDK_LOGLINEAR_OPTIONS_DESIGN_KEY", 71},
            {"IDS_LOGLINEAR_OPTIONS_ESTIMATES", "Stime"},
            {"IDK_LOGLINEAR_OPTIONS_ESTIMATES_KEY", 69},
            {"IDS_LOGLINEAR_OPTIONS_ITERATION", "Cronologia delle iterazioni"},
            {"IDK_LOGLINEAR_OPTIONS_ITERATION_KEY", 67},
            {"IDS_LOGLINEAR_OPTIONS_PLOT", "Grafico"},
            {"IDS_LOGLINEAR_OPTIONS_ADJUSTED", "Residui adattati"},
            {"IDK_LOGLINEAR_OPTIONS_ADJUSTED_KEY", 83},
            {"IDS_LOGLINEAR_OPTIONS_NORMAL_ADJUSTED", "Probabilità normale per adattato"},
            {"IDK_LOGLINEAR_OPTIONS_NORMAL_ADJUSTED_KEY", 78},
            {"IDS_LOGLINEAR_OPTIONS_DEVIANCE", "Residui di devianza"},
            {"IDK_LOGLINEAR_OPTIONS_DEVIANCE_KEY", 68},
            {"IDS_LOGLINEAR_OPTIONS_NORMAL_DEVIANCE", "Probabilità normale per devianza"},
            {"IDK_LOGLINEAR_OPTIONS_NORMAL_DEVIANCE_KEY", 80},
            {"IDS_LOGLINEAR_OPTIONS_CRITERIA", "Criteri"},
            {"IDS_LOGLINEAR_OPTIONS_MAXIMUM", "Numero massimo di iterazioni:"},
            {"IDK_LOGLINEAR_OPTIONS_MAXIMUM_KEY", 77},
            {"IDS_LOGLINEAR_OPTIONS_CONVERGENCE", "Convergenza:"},
            {"IDK_LOGLINEAR_OPTIONS_CONVERGENCE_KEY", 67},
            {"IDS_LOGLINEAR_OPTIONS_DELTA", "Delta"},
            {"IDK_LOGLINEAR_OPTIONS_DELTA_KEY", 84},
            {"IDS_LOGLINEAR_OPTIONS_CONFIDENCE", "Intervallo di confidenza:"},
            {"IDK_LOGLINEAR_OPTIONS_CONFIDENCE_KEY", 73},
            {"IDS_LOGLINEAR_OPTIONS_PERCENT", "%"},

            {
                    "ERR_LOGLINEAR_ERROR_MSG",
                    "Impossibile stimare le covariate per un modello saturato. " +
                            "Specificare un modello personalizzato o rimuovere le covariate."
            },

            {
                    "ERR_LOGLINEAR_WARN_MSG",
                    "I seguenti fattori non vengono utilizzati nel modello: %s"
            },

            /****************************************************
             * 		
             * Linear Mixed Model String Definitions
             * 		
             *****************************************************/

            {"IDS_MIXED_MODE_LINEAR_TITLE", "Modelli misti lineari: Specifica soggetti e ripetuti"},

            {"IDS_NOTE_1", "Fare clic su Continua per i modelli con termini non correlati."},
            {"IDS_NOTE_2", "Specificare variabili Soggetto per modelli con effetti casuali correlati."},
            {"IDS_NOTE_3", "Specificare sia le variabili Ripetuto che Soggetto per i modelli con residui correlati negli effetti casuali."},

            {"IDS_MIXED_MODE_LINEAR_SOURCE_LIST_LABEL", ""},
            {"IDK_MIXED_MODE_LINEAR_SOURCE_LIST_LABEL_KEY", 35},
            {"IDS_SUBJECT", "Soggetti:"},
            {"IDK_SUBJECT_KEY", 83},
            {"IDS_REPEATED", "Ripetuto:"},
            {"IDK_REPEATED_KEY", 69},
            {"IDS_KRONECKER", "Misure Kronecker:"},
            {"IDK_KRONECKER_KEY", 67},
            {"IDS_SPATIAL_COV_COORD", "Coordinate covarianza spaziale:"},
            {"IDK_SPATIAL_COV_COORD_KEY", 65},
            {"IDS_REP_COVAR_TYPE", "Tipo di covarianza ripetuto:"},
            {"IDK_REP_COVAR_TYPE_KEY", 86},

            {"IDS_VARIABLE_COMPONENTS", "Componenti variabile"},
            {"IDS_ANTE_DEP", "Ante dipendenza: primo ordine"},
            {"IDS_AR_1", "AR(1)"},
            {"IDS_AR_1_HETR", "AR(1): eterogeneo"},
            {"IDS_ARMA_1_1", "ARMA(1,1)"},
            {"IDS_COMP_SYM", "Simmetria del composto"},
            {"IDS_COMP_SYM_COR_METX", "Simmetria del composto: Metrica di correlazione"},
            {"IDS_COMP_SYM_HETR", "Simmetria del composto: Eterogeneo"},
            {"IDS_DIAGONAL", "Diagonale"},
            {"IDS_DIRECT_AR1", "Prodotto diretto AR1(UN_AR1)"},
            {"IDS_DIRECT_UN", "Prodotto diretto non strutturato (UN_UN)"},
            {"IDS_DIRECT_CS", "Simmetria del composto prodotto diretto (UN_CS)"},
            {"IDS_FACTOR_ANA_FIRST_ORDER", "Analitica fattoriale: primo ordine"},
            {"IDS_FACTOR_ANA_FIRST_ORDER_HETR", "Analitica fattoriale: primo ordine, eterogenea"},
            {"IDS_HUYNCH", "Huynh-Feldt"},
            {"IDS_SCALED_IDENTITY", "Identità scalata"},
            {"IDS_TOEPLITZ", "Toeplitz"},
            {"IDS_TOEPLITZ_HETR", "Toeplitz: eterogeneo"},
            {"IDS_UNSTRUCTURED", "Non strutturato"},
            {"IDS_UNSTRUCTURED_COR_METX", "Non strutturato: Metrica di correlazione"},
            {"IDS_SP_POWER", "Spaziale: potenza"},
            {"IDS_SP_EXPONENTIAL", "Spaziale: esponenziale"},
            {"IDS_SP_GAUSSIAN", "Spaziale: gaussiano"},
            {"IDS_SP_LINEAR", "Spaziale: lineare"},
            {"IDS_SP_LINEARLOG", "Spaziale: log lineare"},
            {"IDS_SP_SPHERICAL", "Spaziale: sferico"},

            {"ERROR_MIXED_SPATIAL_LIST_EMPTY", "È necessario specificare uno o più campi come coordinate di covarianza spaziale."},
            {"ERROR_KRONECKER_LIST_EMPTY", "È necessario specificare uno o più campi come misure Kronecker."},
            {"ERROR_REPEATED_KRONECKER_LIST_SAME", "I campi delle misure Ripetuto e Kronecker non possono essere esattamente identici."},

            /*****************************************************
             * 		
             * Linear Mixed Model Main String Definitions 		
             * 		
             ******************************************************/
            {"IDS_LINEAR_MIXED_MODEL_TITLE", "Modelli misti lineari"},
            {"IDS_DEPENDENT_VAR", "Variabile dipendente:"},
            {"IDK_DEPENDENT_VAR_KEY", 68},
            {"IDS_FACTOR", "Fattori"},
            {"IDK_FACTOR_KEY", 70},
            {"IDS_COVARIATE", "Covariate"},
            {"IDK_COVARIATE_KEY", 67},
            {"IDS_RESIDUAL_WEIGHT", "Peso residuo:"},
            {"IDK_RESIDUAL_WEIGHT_KEY", 80},
            {"IDS_FIXED_3DOT_BUTTON", "Fisso..."},
            {"IDK_FIXED_3DOT_BUTTON_KEY", 83},
            {"IDS_RANDOM_3DOT_BUTTON", "Casuale..."},
            {"IDK_RANDOM_3DOT_BUTTON_KEY", 67},
            {"IDS_ESTIMATION_3DOT_BUTTON", "Stima..."},
            {"IDK_ESTIMATION_3DOT_BUTTON_KEY", 84},
            {"IDS_EM_MEANS_3DOT_BUTTON", "Medie EM..."},
            {"IDK_EM_MEANS_3DOT_BUTTON_KEY", 77},
            {"IDS_SAVE_3DOT_BUTTON", "Salva..."},
            {"IDK_SAVE_3DOT_BUTTON_KEY", 86},
            {"ERR_SUBJECT_VALUE_MSG", "Una variabile selezionata è già specificata come variabile Soggetto e non può essere utilizzata come variabile Dipendente o Peso."},
            {"ERR_REPEATED_VALUE_MSG", "Una variabile selezionata è già specificata come variabile Ripetuto e non può essere utilizzata come variabile Dipendente o Peso."},
            {"ERR_KRONECKER_VALUE_MSG", "Una variabile selezionata è già specificata come variabile delle misure Kronecker e non può essere utilizzata come variabile Dipendente o Peso."},
            {
                    "ERR_NO_MODEL_DEFINED_MSG",
                    "Poiché non è stato specificato un modello personalizzato, verrà utilizzato un " +
                            "modello con una sola intercetta fissa. È possibile specificare un modello " +
                            "personalizzato facendo clic sui pulsanti Fisso e/o Casuale.\n" +
                            "\n" +
                            " Tornare indietro e specificare un modello personalizzato?"
            },
            {"ERR_DEPENDENT_VALUE_MSG", "Una variabile selezionata è specificata come variabile Dipendente e non può essere utilizzata come variabile Soggetto o Ripetuto o come variabile delle misure Kronecker."},
            {"ERR_WEIGHT_VALUE_MSG", "Una variabile selezionata è specificata come variabile Peso e non può essere utilizzata come variabile Soggetto o Ripetuto o come variabile delle misure Kronecker."},
            {"ERR_USED_SUBJECT_MSG", "Una variabile Soggetto non può essere specificata per le misure Ripetuto, Coordinate o Kronecker."},

            /*****************************************************
             * 		
             * Linear Mixed Model Estimation String Definitions 		
             * 		
             ******************************************************/

            {"IDS_LINEAR_MIXED_MODEL_ESTIMATION_TITLE", "Modelli misti lineari: Stima"},
            {"IDS_METHOD_BORDER", "Metodo"},
            {"IDS_FREEDOM_BORDER", "Gradi di libertà"},
            {"IDS_ITERATIONS_BORDER", "Iterazioni"},
            {"IDS_LONG_LIKE_CONVERG_BORDER", "Convergenza logaritmo della verosimiglianza"},
            {"IDS_PARAM_CONVER_BORDER", "Convergenza parametri"},
            {"IDS_HESSIAN_CONVER_BORDER", "Convergenza hessiana"},
            {"IDS_REML_RADIO_BUTTON", "Massima verosimiglianza limitata (REML)"},
            {"IDK_REML_RADIO_BUTTON_KEY", 86},
            {"IDS_ML_RADIO_BUTTON", "Massima verosimiglianza (ML)"},
            {"IDK_ML_RADIO_BUTTON_KEY", 83},
            {"IDS_SATTER_RADIO_BUTTON", "Approssimazione di Satterthwaite"},
            {"IDK_SATTER_RADIO_BUTTON_KEY", 83},
            {"IDS_RESIDUAL_RADIO_BUTTON", "Metodo dei residui"},
            {"IDK_RESIDUAL_RADIO_BUTTON_KEY", 65},
            {"IDS_KENWARD_RADIO_BUTTON", "Approssimazione di Kenward-Roger"},
            {"IDK_KENWARD_RADIO_BUTTON_KEY", 82},
            {"IDS_MAX_ITERATION_TEXT", "Numero massimo di iterazioni:"},
            {"IDK_MAX_ITERATION_TEXT_KEY", 77},
            {"IDS_MAX_STEP_HALV_TEXT", "Dimezzamenti massimi:"},
            {"IDK_MAX_STEP_HALV_TEXT_KEY", 83},
            {"IDS_PRINT_ITER_HISTORY", "Stampa cronologia delle iterazioni per ogni"},
            {"IDK_PRINT_ITER_HISTORY_KEY", 83},
            {"IDS_STEPS", "passo/i"},
            {"IDS_ABSOLUTE_LLC_RADIO", "Assoluto"},
            {"IDK_ABSOLUTE_LLC_RADIO_KEY", 65},
            {"IDS_RELATIVE_LLC_RADIO", "Relativo"},
            {"IDK_RELATIVE_LLC_RADIO_KEY", 82},
            {"IDS_VALUE_LLC", "Valore"},
            {"IDK_VALUE_LLC_KEY", 86},
            {"IDS_ABSOLUTE_PC_RADIO", "Assoluto"},
            {"IDK_ABSOLUTE_PC_RADIO_KEY", 65},
            {"IDS_RELATIVE_PC_RADIO", "Relativo"},
            {"IDK_RELATIVE_PC_RADIO_KEY", 69},
            {"IDS_VALUE_PC", "Valore"},
            {"IDK_VALUE_PC_KEY", 76},
            {"IDS_ABSOLUTE_HC_RADIO", "Assoluto"},
            {"IDK_ABSOLUTE_HC_RADIO_KEY", 79},
            {"IDS_RELATIVE_HC_RADIO", "Relativo"},
            {"IDK_RELATIVE_HC_RADIO_KEY", 73},
            {"IDS_VALUE_HC", "Valore"},
            {"IDK_VALUE_HC_KEY", 76},
            {"IDS_MAX_SCORING_STEPS", "Fasi di calcolo del punteggio massime:"},
            {"IDK_MAX_SCORING_STEPS_KEY", 71},
            {"IDS_SINGULARITY_TOLERANCE", "Tolleranza della singolarità:"},
            {"IDK_SINGULARITY_TOLERANCE_KEY", 83},

            {"ERR_EMMEANS_BAD_VALUE_MSG", "Il valore non corrisponde al tipo di variabile."},

            /*****************************************************
             * 		
             * Linear Mixed Model Statistics String Definitions 		
             * 		
             ******************************************************/

            {"IDS_MIXED_MODEL_STATISTICS_TITLE", "Modelli misti lineari: Statistiche"},
            {"IDS_SUMMARY_STATS_BORDER", "Statistiche di riepilogo"},
            {"IDS_MODEL_STATS_BORDER", "Statistiche del modello"},
            {"IDS_DESC_STATS", "Statistiche descrittive"},
            {"IDK_DESC_STATS_KEY", 68},
            {"IDS_CASE_PROCESS_SUMMARY", "Riepilogo elaborazione casi"},
            {"IDK_CASE_PROCESS_SUMMARY_KEY", 79},
            {"IDS_PARAM_ESTIMATE", "Stime dei parametri per effetti fissi"},
            {"IDK_PARAM_ESTIMATE_KEY", 80},
            {"IDS_TEST_COVAR_PARAM", "Test per parametri di covarianza"},
            {"IDK_TEST_COVAR_PARAM_KEY", 65},
            {"IDS_COREL_PARAM_ESTIMATE", "Correlazioni delle stime dei parametri"},
            {"IDK_COREL_PARAM_ESTIMATE_KEY", 69},
            {"IDS_COVAR_PARAM_ESTIMATE", "Covarianze delle stime dei parametri"},
            {"IDK_COVAR_PARAM_ESTIMATE_KEY", 77},
            {"IDS_COVAR_RANDOM_EFFECT", "Covarianze degli effetti casuali"},
            {"IDK_COVAR_RANDOM_EFFECT_KEY", 78},
            {"IDS_COVAR_RESIDUAL", "Covarianze dei residui"},
            {"IDK_COVAR_RESIDUAL_KEY", 85},
            {"IDS_CONTRAST_COFF_MTRX", "Matrice del coefficiente di contrasto"},
            {"IDK_CONTRAST_COFF_MTRX_KEY", 67},
            {"IDS_CONFIDENCE_INTERVAL", "Intervallo di confidenza:"},
            {"IDK_CONFIDENCE_INTERVAL_KEY", 86},
            {"IDS_PERCENTAGE_LABEL", "%"},

            /*****************************************************
             * 		
             * Linear Mixed Model Save String Definitions 		
             * 		
             ******************************************************/

            {"IDS_MIXED_MODEL_SAVE_TITLE", "Modelli misti lineari: Salva"},
            {"IDS_FIXED_VALUES_BORDER", "Valori previsti fissi"},
            {"IDS_RESIDUAL_BORDER", "Valori previsti e residui"},
            {"IDS_FIXED_PREDICTED_VALUE", "Valori previsti"},
            {"IDK_FIXED_PREDICTED_VALUE_KEY", 80},
            {"IDS_FIXED_STAND_ERROR", "Errori standard"},
            {"IDK_FIXED_STAND_ERROR_KEY", 83},
            {"IDS_FIXED_FREEDOM_DEGREE", "Gradi di libertà"},
            {"IDK_FIXED_FREEDOM_DEGREE_KEY", 68},
            {"IDS_RESIDUAL_PREDICTED_VALUE", "Valori previsti"},
            {"IDK_RESIDUAL_PREDICTED_VALUE_KEY", 69},
            {"IDS_RESIDUAL_STAND_ERROR", "Errori standard"},
            {"IDK_RESIDUAL_STAND_ERROR_KEY", 65},
            {"IDS_RESIDUAL_FREEDOM_DEGREE", "Gradi di libertà"},
            {"IDK_RESIDUAL_FREEDOM_DEGREE_KEY", 79},
            {"IDS_RESIDUAL", "Residui"},
            {"IDK_RESIDUAL_KEY", 82},

            /*****************************************************
             * 		
             * Linear Mixed Model Fixed Effects String Definitions 		
             * 		
             ******************************************************/

            {"IDS_MIXED_MODEL_FIXED_EFFECTS_TITLE", "Modelli misti lineari: Effetti fissi"},
            {"IDS_FIXED_EFFECTS_BORDER", "Effetti fissi"},
            {"IDS_BUILD_TERMS", "Crea termini"},
            {"IDK_BUILD_TERMS_KEY", 67},
            {"IDS_BUILD_TERMS_LABEL", "Crea termine:"},
            {"IDS_BUILD_NESTED_TERMS", "Crea termini nidificati"},
            {"IDK_BUILD_NESTED_TERMS_KEY", 78},
            {"IDS_FACT_AND_COVAR", "Fattori e covariate:"},
            {"IDK_FACT_AND_COVAR_KEY", 86},
            {"IDS_MODEL", "Modello:"},
            {"IDK_MODEL_KEY", 79},
            {"IDS_BY_BUTTON", "Per*"},
            {"IDK_BY_BUTTON_KEY", 80},
            {"IDS_WITH_IN_BUTTON", "(Entro)"},
            {"IDK_WITH_IN_BUTTON_KEY", 69},
            {"IDS_CLEAR_TERM_BUTTON", "Cancella termine"},
            {"IDK_CLEAR_TERM_BUTTON_KEY", 69},
            {"IDS_ADD_BUTTON", "Aggiungi"},
            {"IDK_ADD_BUTTON_KEY", 65},
            {"IDS_REMOVE_BUTTON", "Rimuovi"},
            {"IDK_REMOVE_BUTTON_KEY", 82},
            {"IDS_BUILD_TERM", "Crea termine"},
            {"IDS_INCLUDE_INTERCEPTS", "Includi intercetta"},
            {"IDK_INCLUDE_INTERCEPTS_KEY", 85},
            {"IDS_SUM_OF_SQUARES", "Somma dei quadrati:"},
            {"IDK_SUM_OF_SQUARES_KEY", 77},
            {"IDS_MIXED_MODEL_FACTORIAL", "Fattoriale"},
            {"IDS_MIXED_MODEL_MAIN_EFFECTS", "Effetti principali"},
            {"IDS_MIXED_MODEL_INTERACTION", "Interazione"},
            {"IDS_MIXED_MODEL_2_WAY", "Tutti - 2 vie"},
            {"IDS_MIXED_MODEL_3_WAY", "Tutti - 3 vie"},
            {"IDS_MIXED_MODEL_4_WAY", "Tutti - 4 vie"},
            {"IDS_MIXED_MODEL_5_WAY", "Tutti - 5 vie"},
            {"IDS_MIXED_MODEL_TYPE_1", "Tipo I"},
            {"IDS_MIXED_MODEL_TYPE_3", "Tipo III"},
            {"IDS_BUILD_TERM_TEXT", "Crea termine:"},

            {
                    "ERR_EFFECT_NOT_ADDED_MSG",
                    "È stato specificato un effetto, ma non è stato aggiunto al " +
                            "modello.\n" +
                            "\n" +
                            "Ritornare indietro e aggiungere questo effetto al modello?\n" +
                            "(Scegliendo No, l'effetto verrà eliminato)."
            },
            {
                    "ERR_INCOMPLETE_EFFECT_MSG",
                    "È stato specificato un effetto incompleto.\n" +
                            "\n" +
                            "Ritornare indietro per completare questo effetto e aggiungerlo al " +
                            "modello?\n" +
                            "(Scegliendo No, l'effetto verrà eliminato)."
            },
            {"ERR_SINGLE_VAR_MSG", "È possibile selezionare una sola variabile"},
            {"ERR_UNIQUE_FACTORS_MSG", "Tutti i fattori in Crea termine devono essere univoci."},
            {"ERR_COVARIATE_EFFECT_NOT_NESTED_MSG", "Non è possibile nidificare effetti in un effetto della covariata."},

            /*****************************************************
             * 		
             * Linear Mixed Model EM Means String Definitions 		
             * 		
             ******************************************************/

            {"IDS_MIXED_MODEL_EM_MEANS_TITLE", "Modelli misti lineari: Medie EM"},
            {"IDS_REFERENCE_CATEGORY_BORDER", "Categoria di riferimento"},
            {"IDS_EM_MEANS_LIST_PANEL_BORDER", "Medie marginali stimate di modelli adattati"},
            {"IDS_FACTORS_AND_INTERACTION", "Fattori e interazioni dei fattori:"},
            {"IDK_FACTORS_AND_INTERACTION_KEY", 70},
            {"IDS_DISPLAY_MEANS", "Visualizza medie per:"},
            {"IDK_DISPLAY_MEANS_KEY", 77},
            {"IDS_COMPARE_MAIN_EFFECTS", "Confronta effetti principali"},
            {"IDK_COMPARE_MAIN_EFFECTS_KEY", 67},
            {"IDS_CONFIDENCE_INTERVAL_ADJUST", "Adattamento intervallo di confidenza:"},
            {"IDK_CONFIDENCE_INTERVAL_ADJUST_KEY", 78},
            {"IDS_NONE_RADIO", "Nessuno (tutti pairwise)"},
            {"IDK_NONE_RADIO_KEY", 79},
            {"IDS_FIRST_RADIO", "Prima"},
            {"IDK_FIRST_RADIO_KEY", 82},
            {"IDS_LAST_RADIO", "Ultima"},
            {"IDK_LAST_RADIO_KEY", 76},
            {"IDS_CUSTOM_RADIO", "Personalizzato"},
            {"IDK_CUSTOM_RADIO_KEY", 80},
            {"IDS_VALUE_TEXTFIELD", "Valore"},
            {"IDK_VALUE_TEXTFIELD_KEY", 65},
            {"IDS_COMBO_LSD_NONE", "LSD (nessuno)"},
            {"IDS_COMBO_BONFERRONI", "Bonferroni"},
            {"IDS_COMBO_SIDAK", "Sidak"},

            /*****************************************************
             * 		
             * Linear Mixed Model Random Effects String Definitions 		
             * 		
             ******************************************************/

            {"IDS_MIXED_MODEL_RANDOM_EFFECTS_TITLE", "Modelli misti lineari: Effetti casuali"},
            {"IDS_RANDOM_BUILD_TERMS", "Crea termini"},
            {"IDK_RANDOM_BUILD_TERMS_KEY", 67},
            {"IDS_RANDOM_BUILD_TERMS_LABEL", "Crea termine:"},
            {"IDS_RANDOM_BUILD_NESTED_TERMS", "Crea termini nidificati"},
            {"IDK_RANDOM_BUILD_NESTED_TERMS_KEY", 78},
            {"IDS_RANDOM_FACT_AND_COVAR", "Fattori e covariate:"},
            {"IDK_RANDOM_FACT_AND_COVAR_KEY", 70},
            {"IDS_RANDOM_MODEL", "Modello:"},
            {"IDK_RANDOM_MODEL_KEY", 77},
            {"IDS_RANDOM_BY_BUTTON", "Per*"},
            {"IDK_RANDOM_BY_BUTTON_KEY", 80},
            {"IDS_RANDOM_WITH_IN_BUTTON", "(Entro)"},
            {"IDK_RANDOM_WITH_IN_BUTTON_KEY", 69},
            {"IDS_RANDOM_CLEAR_TERM_BUTTON", "Cancella termine"},
            {"IDK_RANDOM_CLEAR_TERM_BUTTON_KEY", 69},
            {"IDS_RANDOM_ADD_BUTTON", "Aggiungi"},
            {"IDK_RANDOM_ADD_BUTTON_KEY", 65},
            {"IDS_RANDOM_REMOVE_BUTTON", "Rimuovi"},
            {"IDK_RANDOM_REMOVE_BUTTON_KEY", 82},
            {"IDS_RANDOM_BUILD_TERM", "Crea termine"},
            {"IDS_RANDOM_INCLUDE_INTERCEPTS", "Includi intercetta"},
            {"IDK_RANDOM_INCLUDE_INTERCEPTS_KEY", 85},
            {"IDS_RANDOM_COVARIANCE_TYPE", "Tipo di covarianza:"},
            {"IDK_RANDOM_COVARIANCE_TYPE_KEY", 86},
            {"IDS_RANDOM_EFFECTS_BORDER", "Effetti casuali"},
            {"IDS_RANDOM_UPPER_BORDER", "Effetto casuale {0} di {1}"},
            {"IDS_RANDOM_PREVIOUS_BUTTON", "Indietro"},
            {"IDK_RANDOM_PREVIOUS_BUTTON_KEY", 73},
            {"IDS_RANDOM_NEXT_BUTTON", "Avanti"},
            {"IDK_RANDOM_NEXT_BUTTON_KEY", 86},
            {"IDS_RANDOM_COVARIANCE_LABEL", "Tipo di covarianza:"},
            {"IDK_RANDOM_COVARIANCE_LABEL_KEY", 86},
            {"IDS_RANDOM_COMBINATIONS_LABEL", "Combinazioni:"},
            {"IDK_RANDOM_COMBINATIONS_LABEL_KEY", 79},
            {"IDS_RANDOM_SUBJECT_LABEL", "Soggetti:"},
            {"IDK_RANDOM_SUBJECT_LABEL_KEY", 83},
            {"IDS_RANDOM_SUBJECT_BORDER", "Raggruppamento di soggetti"},
            {"ERR_DUPLICATE_RANDOM_MSG",
                    "L''effetto {0} è specificato in più specifiche CASUALE.\n" +
                            "\n" +
                            "Ciascun effetto casuale può essere specificato solo una volta a " +
                            "meno che non sia associato un insieme di variabili soggetto " +
                            "diverso."
            },
            {
                    "ERR_DUPLICATE_RANDOM_MSG1",
                    "L''effetto {0} è specificato negli strati CASUALE {1} e " +
                            "{2}.\n" +
                            "\n" +
                            "Ciascun effetto può essere specificato solo una volta a meno che " +
                            "non sia associato un insieme di variabili soggetto diverso."
            },
            {
                    "ERR_DUPLICATE_INTERCEPT",
                    "L''effetto INTERCETTA è specificato negli strati CASUALE {0} " +
                            "e {1}.\n" +
                            "\n" +
                            "Ciascun effetto può essere specificato solo una volta a meno che " +
                            "non sia associato un insieme di variabili soggetto diverso."
            },
            {"IDS_VARIANCE_COMPONENTS", "Componenti della varianza"},
            {"IDS_RANDOM_DISPLAY_PARAMETER", "Visualizza previsioni parametro per questo insieme di casuali"},
            {"IDS_RANDOM_DISPLAY_PARAMETER_KEY", 82},

            /*****************************************************
             * 		
             * Neural Network MultiLayer Perceptron String Definitions
             * 		
             ******************************************************/

            {"IDS_NNET_MLP_TITLE", "Percettore multistrato"},
            {"ERR_NNET_MLP_RESET_WARNING", "Si desidera reimpostare tutte le schede in "
                    + "questa finestra o solo la scheda corrente?"},
            /* Common Items */
            {"IDS_NNET_MLP_VARIABLES", "Variabili"},
            {"IDS_NNET_MLP_VARIABLES_LABEL", "Variabili:"},
            {"IDK_NNET_MLP_VARIABLES_LABEL_KEY", 86},
            {"IDS_NNET_MLP_DEP_VARIABLES_LABEL", "Variabili dipendenti:"},
            {"IDK_NNET_MLP_DEP_VARIABLES_LABEL_KEY", 68},
            {"IDS_NNET_MLP_FACTOR_LABEL", "Fattori:"},
            {"IDK_NNET_MLP_FACTOR_LABEL_KEY", 70},
            {"IDS_NNET_MLP_COVARIATES_LABEL", "Covariate:"},
            {"IDK_NNET_MLP_COVARIATES_LABEL_KEY", 67},

            /* Rescaling */
            {"IDS_NNET_MLP_RESCALING_LABEL", "Modifica della scala delle covariate:"},
            {"IDK_NNET_MLP_RESCALING_LABEL_KEY", 82},
            {"IDS_NNET_RBF_RESCALING_LABEL", "Modifica della scala delle variabili dipendenti dalla scala:"},
            {"IDK_NNET_RBF_RESCALING_LABEL_KEY", 65},
            {
                    "IDS_NNET_MLP_RESCALING_VALUES",
                    new String[]{"Standardizzato",
                            "Normalizzato",
                            "Normalizzato adattato",
                            "Nessuno"}
            },
            {"IDS_NNET_MLP_VARIABLES_MESG", "Per modificare il livello di misurazione di una variabile, fare clic con il pulsante destro del mouse sulla variabile nell'elenco di variabili."},
            {"ERR_NNET_MLP_VARIABLES_WARNING", "È necessario specificare almeno una variabile dipendente."},

            /* Partitions */
            {"IDS_NNET_MLP_PARTITIONS", "Partizioni"},
            {"IDS_NNET_MLP_PARTITION_DATASET_LABEL", "Dataset della partizione"},
            {"IDS_NNET_MLP_RANDOMLY_CASES_LABEL", "Assegna casi in modo casuale in base ai numeri relativi di casi"},
            {"IDK_NNET_MLP_RANDOMLY_CASES_LABEL_KEY", 78},
            {"IDS_NNET_MLP_PARTITIONS_LABEL", "Partizioni:"},
            {"IDK_NNET_MLP_PARTITIONS_LABEL_KEY", 65},
            {"IDS_NNET_MLP_USE_PARTITIONING_LABEL", "Utilizza la variabile partizione per assegnare i casi"},
            {"IDK_NNET_MLP_USE_PARTITIONING_LABEL_KEY", 85},
            {"IDS_NNET_MLP_PARTITION_VARIABLES_LABEL", "Variabile partizione:"},
            {"IDS_NNET_MLP_PARTITION_COL", "Partizione"},
            {"IDS_NNET_MLP_RELNUM_COL", "Numero relativo"},
            {"IDS_NNET_MLP_TRAINING_ROW", "Addestramento"},
            {"IDS_NNET_MLP_TEST_ROW", "Test"},
            {"IDS_NNET_MLP_HOLDOUT_ROW", "Holdout"},
            {"IDS_NNET_MLP_TOTAL_ROW", "Totale"},
            {"IDK_NNET_MLP_PARTITION_VARIABLES_LABEL_KEY", 65},
            {"ERR_NNET_MLP_PARTITION_WARNING1", "Specificare un numero relativo per le tre partizioni Addestramento, Test e Holdout."},
            {"ERR_NNET_MLP_PARTITION_WARNING2", "Il numero relativo di casi utilizzato per Addestramento deve essere maggiore di 0."},
            {"ERR_NNET_MLP_PARTITION_WARNING3", "Specificare una variabile partizione."},

            /* Architecture */
            {"IDS_NNET_MLP_ARCHITECTURE", "Architettura"},
            {"IDS_NNET_MLP_ARCHITECTURE_AUTO_SELECTION", "Selezione automatica dell'architettura"},
            {"IDK_NNET_MLP_ARCHITECTURE_AUTO_SELECTION_KEY", 65},
            {"IDS_NNET_MLP_ARCHITECTURE_MIN_HIDDEN_UNITS", "Numero minimo di unità nello strato nascosto:"},
            {"IDK_NNET_MLP_ARCHITECTURE_MIN_HIDDEN_UNITS_KEY", 77},
            {"IDS_NNET_MLP_ARCHITECTURE_MAX_HIDDEN_UNITS", "Numero massimo di unità nello strato nascosto:"},
            {"IDK_NNET_MLP_ARCHITECTURE_MAX_HIDDEN_UNITS_KEY", 83},
            {"IDS_NNET_MLP_ARCHITECTURE_CUSTOM_SELECTION", "Architettura personalizzata"},
            {"IDK_NNET_MLP_ARCHITECTURE_CUSTOM_SELECTION_KEY", 67},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYERS", "Strati nascosti"},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_NUM", "Numero di strati nascosti"},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_ONE", "Uno"},
            {"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_ONE_KEY", 79},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_TWO", "Due"},
            {"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_TWO_KEY", 68},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_NUM", "Numero di unità"},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_AUTO_COMPUTE", "Calcola automaticamente"},
            {"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_AUTO_COMPUTE_KEY", 65},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_CUSTOM", "Personalizzato"},
            {"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_CUSTOM_KEY", 80},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_1", "Strato nascosto 1:"},
            {"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_1_KEY", 49},
            {"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_2", "Strato nascosto 2:"},
            {"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_2_KEY", 50},
            {"IDS_NNET_MLP_ARCHITECTURE_OUTPUT_LAYER", "Strato di output"},
            {"IDS_NNET_MLP_ARCHITECTURE_RESCALING_DEP_VARIABLE", "Modifica della scala delle variabili dipendenti dalla scala"},
            {"IDS_NNET_MLP_ARCHITECTURE_CORRECTION", "Correzione:"},
            {"IDK_NNET_MLP_ARCHITECTURE_CORRECTION_KEY", 78},
            {"ERR_NNET_MLP_ARCHITECTURE_MESSAGE", "La funzione di attivazione "
                    + "scelta per lo strato di output determina i metodi di modifica della scala disponibili."},
            {"IDS_NNET_MLP_ARCHITECTURE_RESCALING_STANDARDIZED", "Standardizzato"},
            {"IDK_NNET_MLP_ARCHITECTURE_RESCALING_STANDARDIZED_KEY", 90},
            {"IDS_NNET_MLP_ARCHITECTURE_RESCALING_NORMALIZED", "Normalizzato"},
            {"IDK_NNET_MLP_ARCHITECTURE_RESCALING_NORMALIZED_KEY", 78},
            {"IDS_NNET_MLP_ARCHITECTURE_RESCALING_ADJUSTED_NORMALIZED", "Normalizzato adattato"},
            {"IDK_NNET_MLP_ARCHITECTURE_RESCALING_ADJUSTED_NORMALIZED_KEY", 65},
            {"IDS_NNET_MLP_ARCHITECTURE_RESCALING_NONE", "Nessuno"},
            {"IDK_NNET_MLP_ARCHITECTURE_RESCALING_NONE_KEY", 78},
            {"IDS_NNET_MLP_ACTIVATION_FUNCTION", "Funzione di attivazione"},
            {"IDS_NNET_MLP_ACTIVATION_FUNCTION_IDENTITY", "Identità"},
            {"IDK_NNET_MLP_ACTIVATION_FUNCTION_IDENTITY_KEY", 73},
            {"IDS_NNET_MLP_ACTIVATION_FUNCTION_SOFTMAX", "Softmax"},
            {"IDK_NNET_MLP_ACTIVATION_FUNCTION_SOFTMAX_KEY", 70},
            {"IDS_NNET_MLP_ACTIVATION_FUNCTION_SIGMOID", "Sigmoide"},
            {"IDK_NNET_MLP_ACTIVATION_FUNCTION_SIGMOID_KEY", 83},
            {"IDS_NNET_MLP_ACTIVATION_FUNCTION_HYBER_TANGENT", "Tangente iperbolica"},
            {"IDK_NNET_MLP_ACTIVATION_FUNCTION_HYBER_TANGENT_KEY", 73},
            {"IDS_NNET_MLP_ACTIVATION_FUNCTION_OUT_SIGMOID", "Sigmoide"},
            {"IDK_NNET_MLP_ACTIVATION_FUNCTION_OUT_SIGMOID_KEY", 83},
            {"IDS_NNET_MLP_ACTIVATION_FUNCTION_OUT_HYBER_TANGENT", "Tangente iperbolica"},
            {"IDK_NNET_MLP_ACTIVATION_FUNCTION_OUT_HYBER_TANGENT_KEY", 73},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING1", "Specificare il numero minimo di unità per lo strato nascosto. Il numero deve essere maggiore di 0."},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING2", "Specificare il numero massimo di unità per lo strato nascosto. Il numero deve essere maggiore di 0."},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING3", "Il numero massimo di unità nello strato nascosto deve essere maggiore del numero minimo di unità."},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING4", "Specificare il numero di unità per lo strato nascosto 1."},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING5", "Il numero di unità nello strato nascosto 1 deve essere maggiore di 0."},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING6", "Specificare il numero di unità per lo strato nascosto 2."},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING7", "Il numero di unità nello strato nascosto 2 deve essere maggiore di 0."},
            {"ERR_NNET_MLP_ARCHITECTURE_WARNING8", "Specificare la correlazione per la formula di modifica della scala.\nLa correzione deve "
                    + "essere un numero reale non negativo."},

            /* Training */
            {"IDS_NNET_MLP_TRAINING", "Addestramento"},
            {"IDS_NNET_MLP_TRAINING_TYPE", "Tipo di addestramento"},
            {"IDS_NNET_MLP_TRAINING_TYPE_BATCH", "Batch"},
            {"IDK_NNET_MLP_TRAINING_TYPE_BATCH_KEY", 66},
            {"IDS_NNET_MLP_TRAINING_TYPE_ONLINE", "In linea"},
            {"IDK_NNET_MLP_TRAINING_TYPE_ONLINE_KEY", 73},
            {"IDS_NNET_MLP_TRAINING_TYPE_MINI_BATCH", "Mini-batch"},
            {"IDK_NNET_MLP_TRAINING_TYPE_MINI_BATCH_KEY", 77},
            {"IDS_NNET_MLP_TRAINING_NUM_MINI_BATCH_LABEL", "Numero di record in ogni mini-batch"},
            {"IDS_NNET_MLP_TRAINING_NUM_MINI_BATCH", "Numero di record:"},
            {"IDK_NNET_MLP_TRAINING_NUM_MINI_BATCH_KEY", 78},
            {"IDS_NNET_MLP_TRAINING_BATCH_AUTO", "Calcola automaticamente"},
            {"IDK_NNET_MLP_TRAINING_BATCH_AUTO_KEY", 65},
            {"IDS_NNET_MLP_TRAINING_BATCH_CUMSTOM", "Personalizzato"},
            {"IDK_NNET_MLP_TRAINING_BATCH_CUMSTOM_KEY", 67},
            {"IDS_NNET_MLP_TRAINING_OPTIM_ALGORITHM", "Algoritmo di ottimizzazione"},
            {"IDS_NNET_MLP_TRAINING_OPTIM_SCALED_CONJU_GRADIENT", "Gradiente coniugato scalato"},
            {"IDK_NNET_MLP_TRAINING_OPTIM_SCALED_CONJU_GRADIENT_KEY", 68},
            {"IDS_NNET_MLP_TRAINING_OPTIM_GRAD_DESCENT", "Discesa del gradiente"},
            {"IDK_NNET_MLP_TRAINING_OPTIM_GRAD_DESCENT_KEY", 71},
            {"IDS_NNET_MLP_TRAINING_OPTIONS", "Opzioni di addestramento:"},
            {"IDK_NNET_MLP_TRAINING_OPTIONS_KEY", 84},
            {"IDS_NNET_MLP_TRAINING_OPTION", "Opzione"},
            {"IDS_NNET_MLP_TRAINING_OPTION_VALUE", "Valore"},
            {"IDS_NNET_MLP_TRAINING_OPTION_INIT_LAMBDA", "Lambda iniziale"},
            {"IDS_NNET_MLP_TRAINING_OPTION_INIT_SIGMA", "Sigma iniziale"},
            {"IDS_NNET_MLP_TRAINING_OPTION_INTERVAL_CENTER", "Centro dell'intervallo"},
            {"IDS_NNET_MLP_TRAINING_OPTION_INTERVAL_OFFSET", "Offset dell'intervallo"},
            {"IDS_NNET_MLP_TRAINING_OPTION_INIT_LEARNING_RATE", "Tasso di apprendimento iniziale"},
            {"IDS_NNET_MLP_TRAINING_OPTION_LOWER_BOUNDARY", "Limite inferiore del tasso di apprendimento"},
            {"IDS_NNET_MLP_TRAINING_OPTION_MOMENTUM", "Momento"},
            {"IDS_NNET_MLP_TRAINING_OPTION_EPOCHS", "Riduzione del tasso di apprendimento, in epoche"},
            {"ERR_NNET_MLP_TRAINING_WARNING1", "Specificare il numero di mini-batch"
                    + " da utilizzare per l'addestramento."},
            {"ERR_NNET_MLP_TRAINING_WARNING2", "Il numero di mini-batch deve essere superiore"
                    + " o uguale a 2 e inferiore o uguale al numero massimo di casi da archiviare"
                    + " in memoria.\nIl numero massimo di casi da archiviare in memoria è "
                    + "specificato nella scheda Opzioni."},
            {"ERR_NNET_MLP_TRAINING_WARNING3", "Nessun valore specificato per le seguenti "
                    + "opzioni di addestramento.\n"},
            {"ERR_NNET_MLP_TRAINING_WARNING4", "Le seguenti opzioni di addestramento devono "
                    + "avere un valore positivo:\n"},
            {"ERR_NNET_MLP_TRAINING_WARNING5", "Il limite inferiore del tasso di apprendimento "
                    + "deve essere minore del tasso di apprendimento iniziale."},
            {"ERR_NNET_MLP_TRAINING_WARNING6", "Il valore lambda iniziale deve essere "
                    + "inferiore a 0.000001."},
            {"ERR_NNET_MLP_TRAINING_WARNING7", "Il valore sigma iniziale deve essere "
                    + "inferiore a 0.0001."},

            /* Output */
            {"IDS_NNET_MLP_OUTPUT", "Output"},
            {"IDS_NNET_MLP_OUTPUT_SUMMARY", "Struttura di rete"},
            {"IDS_NNET_MLP_OUTPUT_DESCRIPTION", "Descrizione"},
            {"IDK_NNET_MLP_OUTPUT_DESCRIPTION_KEY", 68},
            {"IDS_NNET_MLP_OUTPUT_NETWORK_INFORMATION", "Diagramma"},
            {"IDK_NNET_MLP_OUTPUT_NETWORK_INFORMATION_KEY", 65},
            {"IDS_NNET_MLP_OUTPUT_NETWORK_DIAGRAM", "Pesi sinaptici"},
            {"IDK_NNET_MLP_OUTPUT_NETWORK_DIAGRAM_KEY", 83},
            {"IDS_NNET_MLP_OUTPUT_MODEL", "Prestazione di rete"},
            {"IDS_NNET_MLP_OUTPUT_MODEL_SUMMARY", "Riepilogo del modello"},
            {"IDK_NNET_MLP_OUTPUT_MODEL_SUMMARY_KEY", 77},
            {"IDS_NNET_MLP_OUTPUT_MODEL_CLS_RESULT", "Risultati della classificazione"},
            {"IDK_NNET_MLP_OUTPUT_MODEL_CLS_RESULT_KEY", 83},
            {"IDS_NNET_MLP_OUTPUT_MODEL_ROC_CURVE", "Curva ROC"},
            {"IDK_NNET_MLP_OUTPUT_MODEL_ROC_CURVE_KEY", 79},
            {"IDS_NNET_MLP_OUTPUT_MODEL_CUMULATE_GAIN_CHART", "Grafico cumulativo dei guadagni"},
            {"IDK_NNET_MLP_OUTPUT_MODEL_CUMULATE_GAIN_CHART_KEY", 85},
            {"IDS_NNET_MLP_OUTPUT_MODEL_LIFT_CHART", "Grafico di guadagno cumulativo"},
            {"IDK_NNET_MLP_OUTPUT_MODEL_LIFT_CHART_KEY", 76},
            {"IDS_NNET_MLP_OUTPUT_DIAGNOSIS_PREDICATED", "Grafico Previsioni attraverso osservazioni"},
            {"IDK_NNET_MLP_OUTPUT_DIAGNOSIS_PREDICATED_KEY", 79},
            {"IDS_NNET_MLP_OUTPUT_DIAGNOSIS_RESIDUAL", "Grafico residui attraverso previsioni"},
            {"IDK_NNET_MLP_OUTPUT_DIAGNOSIS_RESIDUAL_KEY", 69},
            {"IDS_NNET_MLP_OUTPUT_CASE_SUMMARY", "Riepilogo elaborazione casi"},
            {"IDK_NNET_MLP_OUTPUT_CASE_SUMMARY_KEY", 67},
            {"IDS_NNET_MLP_OUTPUT_PARAMETERS_PREDICTOR_ANALYSIS", "Analisi dell'importanza della variabile indipendente"},
            {"IDK_NNET_MLP_OUTPUT_PARAMETERS_PREDICTOR_ANALYSIS_KEY", 84},
            {"IDS_NNET_MLP_OUTPUT_MESA", "Il calcolo dell'importanza della variabile indipendente richiede più tempo con l'aumentare del numero di predittori e di casi."},
            {"IDS_NNET_MLP_OUTPUT_PARAMETERS", "Parametri"},
            {"IDS_NNET_MLP_OUTPUT_PARAMETERS_ESTIMATE", "Stime dei parametri"},
            {"IDK_NNET_MLP_OUTPUT_PARAMETERS_ESTIMATE_KEY", 65},
            {"IDS_NNET_MLP_OUTPUT_DIAGNOSIS", "Diagnosi"},

            /* Save */
            {"IDS_NNET_MLP_SAVE", "Salva"},
            {"IDS_NNET_MLP_SAVE_PREDICTED_VALUE", "Salva valore o categoria previsti per ogni variabile dipendente"},
            {"IDK_NNET_MLP_SAVE_PREDICTED_VALUE_KEY", 83},
            {"IDS_NNET_MLP_SAVE_PREDICTED_PROBABILITY", "Salva pseudoprobabilità prevista per ogni variabile dipendente"},
            {"IDK_NNET_MLP_SAVE_PREDICTED_PROBABILITY_KEY", 69},
            {"IDS_NNET_MLP_SAVE_PREDICTED_VALUE_OR_CATEGORY", "Valore o categoria previsti"},
            {"IDS_NNET_MLP_SAVE_PREDICTED_PROBABILITY_VALUE", "Pseudoprobabilità prevista"},
            {"IDS_NNET_MLP_SAVE_DEPENDENT_VARIABLE", "Variabile dipendente"},
            {"IDS_NNET_MLP_SAVE_SAVED_VARIABLE_NAME", "Nome della variabile salvata"},
            {"IDS_NNET_MLP_SAVE_SAVED_VARIABLE_NAMES", "Nomi delle variabili salvate"},
            {"IDS_NNET_MLP_SAVE_SAVED_VARIABLE_ROOT_NAME", "Nome radice delle variabili salvate"},
            {"IDS_NNET_MLP_SAVE_CATEGORIES_TO_SAVE", "Categorie da salvare"},
            {"IDS_NNET_MLP_SAVE_AUTO_VARIABLE_NAME", "Genera automaticamente nomi univoci"},
            {"IDK_NNET_MLP_SAVE_AUTO_VARIABLE_NAME_KEY", 65},
            {"IDS_NNET_MLP_SAVE_CUSTOM_VARIABLE_NAME", "Nomi personalizzati"},
            {"IDK_NNET_MLP_SAVE_CUSTOM_VARIABLE_NAME_KEY", 80},
            {"IDS_NNET_MLP_SAVE_AUTO_VARIABLE_NAME_MESG", "Selezionare questa opzione "
                    + "se si desidera aggiungere un nuovo insieme di variabili salvate nel dataset "
                    + "ogni volta che si esegue un modello."},
            {"IDS_NNET_MLP_SAVE_CUSTOM_VARIABLE_NAME_MESG", "Specificare i nomi per le variabili. Se si seleziona questa opzione, le variabili esistenti con lo stesso nome o nome radice vengono sostituite ogni volta che si esegue un modello."},
            {"ERR_NNET_MLP_SAVE_WARNING_MESG1", "Immettere un nome di variabile valido."},
            {"ERR_NNET_MLP_SAVE_WARNING_MESG2", "Immettere un nome di variabile radice valido di SPSS Statistics."},
            {"ERR_NNET_MLP_SAVE_WARNING_MESG3", "I nomi delle variabili non possono contenere più di 64 caratteri.\n"
                    + " Immettere un nome più corto."},
            {"ERR_NNET_MLP_SAVE_WARNING_MESG4", "Il nome deve essere univoco."},
            {"ERR_NNET_MLP_SAVE_WARNING_MESG5", "Immettere il numero di categorie per le quali salvare "
                    + "le pseudoprobabilità previste. Il numero deve essere maggiore di 0."},

            /* Export */
            {"IDS_NNET_MLP_EXPORT", "Esporta"},
            {"IDS_NNET_MLP_EXPORT_TO_XML", "Esporta stime peso sinaptico in un file XML"},
            {"IDK_NNET_MLP_EXPORT_TO_XML_KEY", 83},
            {"IDS_NNET_MLP_EXPORT_VARIBLE_AND_FILE_NAME", "Nomi di file e variabili:"},
            {"IDK_NNET_MLP_EXPORT_VARIBLE_AND_FILE_NAME_KEY", 86},
            {"IDS_NNET_MLP_EXPORT_FILE_NAME", "Nome file"},
            {"IDS_BROWSE_3_DOT", "Sfoglia..."},
            {"IDK_BROWSE_3_DOT_KEY", 83},
            {"IDS_NNET_MLP_EXPORT_SAVE_DIALOG_TITLE", "Percettore multistrato: Salva pseudoprobabilità previste in un file"},
            {"IDS_NNET_MLP_EXPORT_XML_FILE_FILTER", "Extensible Markup Language (*.xml)"},
            {"IDS_NNET_MLP_EXPORT_XML_FILE_FILTER_EXTN", ".xml"},
            {"ERR_NNET_MLP_EXPORT_WARNING_MESG1", "Immettere un nome file per ogni variabile dipendente."},
            {"ERR_NNET_MLP_EXPORT_WARNING_MESG2", "I nomi file devono essere univoci."},

            /* Options */
            {"IDS_NNET_MLP_OPTIONS", "Opzioni"},
            {"IDS_NNET_MLP_USESR_MIISING_VALUES", "Valori mancanti definiti dall'utente"},
            {"IDS_NNET_MLP_USESR_MIISING_VALUES_SPECIFICATION", "Specificare come considerare i casi con valori "
                    + "mancanti definiti dall'utente nei fattori e nelle variabili dipendenti categoriali."},
            {"IDS_NNET_MLP_USESR_MIISING_VALUES_EXCLUDE", "Escludi"},
            {"IDK_NNET_MLP_USESR_MIISING_VALUES_EXCLUDE_KEY", 69},
            {"IDS_NNET_MLP_USESR_MIISING_VALUES_INCLUDE", "Includi"},
            {"IDK_NNET_MLP_USESR_MIISING_VALUES_INCLUDE_KEY", 73},
            {"IDS_NNET_MLP_USESR_MIISING_VALUES_MESG", "I casi con valori mancanti definiti "
                    + "dall'utente in covariate o variabili dipendenti dalla scala sono sempre esclusi."},
            {"IDS_NNET_MLP_STOPPING_RULE_LABEL", "Regole di arresto"},
            {"IDS_NNET_MLP_STOPPING_RULE_MESG", "Le regole di arresto vengono sottoposte a "
                    + "test nell'ordine elencato di seguito."},
            {"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_TITLE", "Numero massimo di epoche di addestramento"},
            {"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_AUTO", "Calcola automaticamente"},
            {"IDK_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_AUTO_KEY", 84},
            {"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_SPECIFY", "Specifica valore personalizzato"},
            {"IDK_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_SPECIFY_KEY", 83},
            {"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS", "Numero massimo di epoche:"},
            {"IDK_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_KEY", 83},
            {"IDS_NNET_MLP_STOPPING_RULE_MAX_STEPS", "Numero massimo di fasi senza una diminuzione nell'errore:"},
            {"IDK_NNET_MLP_STOPPING_RULE_MAX_STEPS_KEY", 77},
            {"IDS_NNET_MLP_STOPPING_RULE_USE_DATA", "Dati da utilizzare per Calcolo dell'errore di previsione:"},
            {"IDK_NNET_MLP_STOPPING_RULE_USE_DATA_KEY", 68},
            {"IDS_NNET_MLP_STOPPING_RULE_USE_DATA_AUTO", "Scegli automaticamente"},
            {"IDK_NNET_MLP_STOPPING_RULE_USE_DATA_AUTO_KEY", 83},
            {"IDS_NNET_MLP_STOPPING_RULE_USE_DATA_BOTH", "Sia dati di test che di addestramento"},
            {"IDK_NNET_MLP_STOPPING_RULE_USE_DATA_BOTH_KEY", 68},
            {"IDS_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME", "Tempo massimo di addestramento"},
            {"IDK_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME_KEY", 65},
            {"IDS_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME_MINUTES", "Minuti:"},
            {"IDK_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME_MINUTES_KEY", 78},
            {"IDS_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR", "Modifica relativa minima nell'errore di addestramento:"},
            {"IDK_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR_KEY", 77},
            {"IDS_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR_RATIO", "Modifica relativa minima nel rapporto dell'errore di addestramento:"},
            {"IDK_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR_RATIO_KEY", 86},
            {"IDS_NNET_MLP_MAX_CASES_STORED", "Numero massimo di casi da archiviare in memoria:"},
            {"IDK_NNET_MLP_MAX_CASES_STORED_KEY", 67},
            {"ERR_NNET_MLP_OPTION_WARNING_MESG1", "Numero massimo di fasi da completare senza una diminuzione nell'errore. Il numero deve essere maggiore di 0."},
            {"ERR_NNET_MLP_OPTION_WARNING_MESG2", "Il tempo massimo di addestramento in minuti deve essere maggiore di 0."},
            {"ERR_NNET_MLP_OPTION_WARNING_MESG3", "Il numero massimo di epoche deve essere maggiore di 0."},
            {"ERR_NNET_MLP_OPTION_WARNING_MESG4", "La modifica relativa minima nell'errore di addestramento deve essere maggiore di 0."},
            {"ERR_NNET_MLP_OPTION_WARNING_MESG5", "La modifica relativa minima nel rapporto dell'errore di addestramento deve essere maggiore di 0."},
            {"ERR_NNET_MLP_OPTION_WARNING_MESG6", "Specificare il numero massimo di casi da archiviare in memoria."},
            {"ERR_NNET_MLP_OPTION_WARNING_MESG7", "Il numero massimo di casi da archiviare in memoria deve essere almeno 2."},

            /* Reset Button */
            {"IDS_NNET_MLP_RESET_BUTTON_LABELS", new String[]{"Tutte le schede", "Scheda corrente", "Annulla"}},

            /*****************************************************
             * 		
             * Neural Network RBF String Definitions
             * 		
             ******************************************************/
            {"IDS_NNET_RBF_TITLE", "Funzione di base radiale"},
            // architecture
            {"IDS_NNET_RBF_ARCH_NUM_UNITS_IN_HIDDEN_LAYER", "Numero di unità nello strati nascosto"},
            {"IDS_NNET_RBF_ARCH_FIND_BEST_NUM_UNITS", "Trova il numero migliore di unità all'interno di un intervallo"},
            {"IDK_NNET_RBF_ARCH_FIND_BEST_NUM_UNITS_KEY", 82},
            {"IDS_NNET_RBF_ARCH_RANGE", "Intervallo"},
            {"IDS_NNET_RBF_ARCH_AUTO_COMPUTE_RANGE", "Calcola automaticamente l'intervallo"},
            {"IDK_NNET_RBF_ARCH_AUTO_COMPUTE_RANGE_KEY", 65},
            {"IDS_NNET_RBF_ARCH_SPECIFIED_RANGE", "Utilizza un intervallo specificato"},
            {"IDK_NNET_RBF_ARCH_SPECIFIED_RANGE_KEY", 85},
            {"IDS_NNET_RBF_ARCH_SPECIFIED_UNITS", "Utilizza un numero specificato di unità"},
            {"IDK_NNET_RBF_ARCH_SPECIFIED_UNITS_KEY", 83},
            {"IDS_NNET_RBF_ARCH_MAX_RANGE", "Massimo:"},
            {"IDK_NNET_RBF_ARCH_MAX_RANGE_KEY", 83},
            {"IDS_NNET_RBF_ARCH_MIN_RANGE", "Minimo: "},
            {"IDK_NNET_RBF_ARCH_MIN_RANGE_KEY", 77},
            {"IDS_NNET_RBF_ARCH_UNIT_NUMBER", "Numero:"},
            {"IDK_NNET_RBF_ARCH_UNIT_NUMBER_KEY", 69},
            {"IDS_NNET_RBF_ARCH_ACTIVATION_FUNCTION", "Funzione di attivazione per lo strato nascosto"},
            {"IDS_NNET_RBF_ARCH_ACTIVATION_FUNCTION_NORMALIZED", "Funzione di base radiale normalizzata"},
            {"IDK_NNET_RBF_ARCH_ACTIVATION_FUNCTION_NORMALIZED_KEY", 90},
            {"IDS_NNET_RBF_ARCH_ACTIVATION_FUNCTION_ORDINARY", "Funzione di base radiale ordinaria"},
            {"IDK_NNET_RBF_ARCH_ACTIVATION_FUNCTION_ORDINARY_KEY", 79},
            {"IDS_NNET_RBF_ARCH_OVERLAP", "Sovrapponi tra unità nascoste"},
            {"IDS_NNET_RBF_ARCH_AUTO_OVERLAP", "Calcola automaticamente la quantità di sovrapposizione consentita"},
            {"IDK_NNET_RBF_ARCH_AUTO_OVERLAP_KEY", 84},
            {"IDS_NNET_RBF_ARCH_SPECIFIED_OVERLAP", "Consenti quantità specificata di sovrapposizione"},
            {"IDK_NNET_RBF_ARCH_SPECIFIED_OVERLAP_KEY", 67},
            {"IDS_NNET_RBF_ARCH_OVERLAP_FACTOR", "Fattore di sovrapposizione:"},
            {"IDK_NNET_RBF_ARCH_OVERLAP_FACTOR_KEY", 86},
            {"ERR_NNET_RBF_ARCH_WARNING_MESG1", "Immettere un intero positivo per il numero minimo di unità nello strato nascosto."},
            {"ERR_NNET_RBF_ARCH_WARNING_MESG2", "Immettere un intero positivo per il numero massimo di unità nello strato nascosto.\n"
                    + "Il numero massimo di unità deve essere maggiore del numero minimo di unità."},
            {"ERR_NNET_RBF_ARCH_WARNING_MESG3", "Immettere un intero positivo per il numero di unità nello strato nascosto."},
            {"ERR_NNET_RBF_ARCH_WARNING_MESG4", "Immettere un numero positivo per il fattore di sovrapposizione."},

            /*************************************************************	
             * Power Analysis Common Settings				
             *************************************************************/
            {"IDS_POWER_ANALYSIS_COMMON_TOOLTIP_DISPLAY_GRPBOX", "Visualizzazione suggerimento"},
            // Test Assumption area 
            {
                    "IDS_POWER_ANALYSIS_COMMON_TEST_ASSUMPTIONS_GRPBOX",
                    "Presupposti del test"
            },
            {"IDS_POWER_ANALYSIS_COMMON_NONDIRECTIONAL_RADIO", "Analisi non direzionale o bilaterale"},
            {"IDK_POWER_ANALYSIS_COMMON_NONDIRECTIONAL_RADIO_KEY", 66},
            {"IDS_POWER_ANALYSIS_COMMON_DIRECTIONAL_RADIO", "Analisi direzionale o unilaterale"},
            {"IDK_POWER_ANALYSIS_COMMON_DIRECTIONAL_RADIO_KEY", 68},
            {"IDS_POWER_ANALYSIS_COMMON_TEST_DIRECTION_LABEL", "Direzione test"},
            // Criteria area 
            {"IDS_POWER_ANALYSIS_COMMON_CRITERIA_SIG_LEVEL", "Livello di significatività:"},
            {"IDK_POWER_ANALYSIS_COMMON_CRITERIA_SIG_LEVEL_KEY", 71},
            {"IDS_POWER_ANALYSIS_COMMON_CRITERIA", "Criteri"},
            {"IDK_POWER_ANALYSIS_COMMON_CRITERIA_KEY", 67},
            // Contrast button 
            {"IDS_POWER_ANALYSIS_COMMON_CONTRAST", "Contrasto"},
            {"IDK_POWER_ANALYSIS_COMMON_CONTRAST_KEY", 82},
            // Plot button  
            {"IDS_POWER_ANALYSIS_COMMON_PLOT", "Grafico"},
            {"IDK_POWER_ANALYSIS_COMMON_PLOT_KEY", 70},

            /*************************************************************	
             * Power Analysis ANOVA main dialog settings				
             *************************************************************/
            {"IDS_POWER_ANALYSIS_ANOVA_TITLE", "Analisi di potenza di ANOVA a una via"},
            {"IDS_POWER_ANALYSIS_ANOVA_POOLED_POP_STDDEV_LABEL", "Deviazione standard della popolazione raggruppata"},
            {"IDK_POWER_ANALYSIS_ANOVA_POOLED_POP_STDDEV_LABEL_KEY", 84},
            // Add button 
            {"IDS_POWER_ANALYSIS_ANOVA_GROUP_ADD", "Aggiungi"},
            {"IDK_POWER_ANALYSIS_ANOVA_GROUP_ADD_KEY", 65},
            // Delete button 
            {"IDS_POWER_ANALYSIS_ANOVA_GROUP_DELETE", "Elimina"},
            {"IDK_POWER_ANALYSIS_ANOVA_GROUP_DELETE_KEY", 76},
            // Group size table 
            {"IDS_POWER_ANALYSIS_ANOVA_GROUP_SIZES", "Dimensioni gruppo"},
            {"IDS_POWER_ANALYSIS_ANOVA_GROUP_SIZES_ERROR", "Il valore di input deve essere un numero maggiore di o uguale a 2"},
            {
                    "IDS_POWER_ANALYSIS_MODEL_RESET_EFFECTS_PLOT",
                    "È stata apportata una modifica al modello, sarà necessario specificare "
                            + "nuovamente alcune delle voci del grafico"
            },
            {
                    "IDS_POWER_ANALYSIS_MODEL_RESET_EFFECTS_CONTRAST",
                    "È stata apportata una modifica al modello, sarà necessario specificare "
                            + "nuovamente alcune delle voci di contrasto"
            },
            {
                    "IDS_POWER_ANALYSIS_MODEL_RESET_EFFECTS_BOTH",
                    "È stata apportata una modifica al modello, sarà necessario specificare "
                            + "nuovamente alcune delle voci del grafico e di contrasto"
            },
            {"IDS_POWER_ANALYSIS_ANOVA_GROUP_MEANS", "Medie di gruppo"},
            {"IDS_POWER_ANALYSIS_ANOVA_TOTAL_SAMPLE_SIZE", "Dimensione totale del campione: {0}"},
            {
                    "IDS_POWER_ANALYSIS_ANOVA_TOTAL_SAMPLE_SIZE_EXCEED_MAX",
                    "Errore: la dimensione totale del campione non può superare 2,147,483,647"
            },
            {"IDS_POWER_ANALYSIS_ANOVA_GROUP_SIZE_ERROR", "Il valore della dimensione gruppo deve essere un numero maggiore di 1."},
            {"IDS_POWER_ANALYSIS_ANOVA_TOTAL_SAMPLE_SIZE_WARNING", "Sono richiesti almeno due gruppi"},
            /*************************************************************	
            * Power Analysis ANOVA Contrast dialog box settings				
            *************************************************************/
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_CONTRAST_TEST_GRPBOX", "Test del contrasto"},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_TEST_LINEAR_CHECK", "Test con contrasti lineari"},
            {"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_TEST_LINEAR_CHECK_KEY", 65},
            {"IDS_POWER_ANALYSIS_ANOVA_TABLE_LABEL", "Coefficienti"},
            {"IDK_POWER_ANALYSIS_ANOVA_TABLE_LABEL_KEY", 70},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_VALUES", "Valori"},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_TOTAL", "Totale coefficiente: {0}"},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_TOTAL_WARNING", "La somma del totale deve essere 0"},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_ALL_ZERO_WARNING", "Tutti i valori del coefficiente di test non possono essere zero"},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_TOTAL_ERROR", "Per formulare un contrasto valido, è necessario "
                    + "compilare tutti i campi e la somma dei coefficienti deve essere 0."},
            // Pairwise 
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_PAIRWISE_GRPBOX", "Differenze pairwise"},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_ESTIMATE_POWER_CHECK", "Stimare la potenza dei test per le differenze pairwise"},
            {"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_ESTIMATE_POWER_CHECK_KEY", 87},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_ADJUST_SIGNIFICANCE_LABEL", "Adattare il livello di significatività di"},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_BONFFERONI_RADIO", "Correzione di Bonferroni"},
            {"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_BONFFERONI_RADIO_KEY", 67},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_SIDAK_RADIO", "Sidak corretta"},
            {"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_SIDAK_RADIO_KEY", 75},
            {"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_LSD_RADIO", "Differenza meno significativa (LSD)"},
            {"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_LSD_RADIO_KEY", 90},

            /*************************************************************	
             * Power Analysis ANOVA Plot dialog box settings				
             *************************************************************/
            // Two dimensional plot shared settings 
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_TWO_DIM_GRPBOX", "Grafico a due dimensioni"},
            // Statistical test 
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_CHECK", "Confronto tra stima della potenza e dimensione del campione totale"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_CHECK_KEY", 77},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_CHECK", "Confronto tra stima della potenza e dimensione del campione"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_CHECK_KEY", 77},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_CHECK", "Confronto tra stima della potenza e rapporto dimensione campione"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_CHECK_KEY", 85},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_RANGE_CHECK", "Intervallo dimensione campione totale"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_RANGE_CHECK_KEY", 86},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_RANGE_CHECK", "Intervallo dimensione campione"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_RANGE_CHECK_KEY", 79},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_RANGE_CHECK", "Intervallo rapporto dimensione campione"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_RANGE_CHECK_KEY", 86},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_CHECK", "Confronto tra stima della potenza e deviazione standard raggruppata"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_CHECK_KEY", 65},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_CHECK", "Confronto tra stima della potenza e dimensione degli effetti"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_CHECK_KEY", 65},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_CHECK", "Confronto tra stima della potenza e dimensione degli effetti (o differenza media)"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_CHECK_KEY", 65},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_RANGE_CHECK", "Intervallo della deviazione standard raggruppata"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_RANGE_CHECK_KEY", 67},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_RANGE_CHECK", "Intervallo della dimensione degli effetti"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_RANGE_CHECK_KEY", 67},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_RANGE_CHECK", "Intervallo della dimensione degli effetti (o differenza media)"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_RANGE_CHECK_KEY", 67},
            {
                    "IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_INFO",
                    "La differenza media viene utilizzata se le varianze gruppo "
                            + "non sono uguali"
            },
            //2D Sample size X and Y Labels 
            {"IDS_SAMPLE_SIZE_2D_LOWER_BOUND", "Limite inferiore"},
            {"IDK_SAMPLE_SIZE_2D_LOWER_BOUND_KEY", 76},
            {"IDS_SAMPLE_SIZE_2D_UPPER_BOUND", "Limite superiore"},
            {"IDK_SAMPLE_SIZE_2D_UPPER_BOUND_KEY", 84},
            //2D Effect Size X and Y labels 
            {"IDS_EFFECTS_SIZE_2D_LOWER_BOUND", "Limite inferiore"},
            {"IDK_EFFECTS_SIZE_2D_LOWER_BOUND_KEY", 79},
            {"IDS_EFFECTS_SIZE_2D_UPPER_BOUND", "Limite superiore"},
            {"IDK_EFFECTS_SIZE_2D_UPPER_BOUND_KEY", 83},
            // 3D Sample size axes titles 
            {"IDS_SAMPLE_SIZE_3D_LOWER_BOUND", "Limite inferiore"},
            {"IDK_SAMPLE_SIZE_3D_LOWER_BOUND_KEY", 82},
            {"IDS_SAMPLE_SIZE_3D_UPPER_BOUND", "Limite superiore"},
            {"IDK_SAMPLE_SIZE_3D_UPPER_BOUND_KEY", 69},
            // 3D Effect Size Axes Titles 
            {"IDS_EFFECTS_SIZE_3D_LOWER_BOUND", "Limite inferiore"},
            {"IDK_EFFECTS_SIZE_3D_LOWER_BOUND_KEY", 70},
            {"IDS_EFFECTS_SIZE_3D_UPPER_BOUND", "Limite superiore"},
            {"IDK_EFFECTS_SIZE_3D_UPPER_BOUND_KEY", 73},
            // Three dimensional plot setting 
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_THREE_DIM_GRPBOX", "Grafico a tre dimensioni"},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_POWER_ESTIMATION_CHECK", "Confronto tra stima della potenza e"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_POWER_ESTIMATION_CHECK_KEY", 71},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_X_RADIO", "Deviazione standard raggruppata sull'asse x e dimensione totale del campione sull'asse y"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_X_RADIO_KEY", 66},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_Y_RADIO", "Deviazione standard raggruppata sull'asse y e dimensione totale del campione sull'asse x"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_Y_RADIO_KEY", 82},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_X_RADIO", "Dimensione degli effetti sull'asse x e dimensione del campione sull'asse y"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_X_RADIO_KEY", 66},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_Y_RADIO", "Dimensione degli effetti sull'asse y e dimensione del campione sull'asse x"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_Y_RADIO_KEY", 82},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_X_RADIO", "Dimensione degli effetti (o differenza media) sull'asse x e rapporto dimensione campione sull'asse y"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_X_RADIO_KEY", 88},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_Y_RADIO", "Dimensione degli effetti (o differenza media) sull'asse y e rapporto dimensione campione sull'asse x"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_Y_RADIO_KEY", 82},
            // Vertical Rotation 
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_VERTICAL_ROTATION", "Rotazione verticale"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_VERTICAL_ROTATION_KEY", 82},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_DEGREES", "gradi"},
            // Horizontal Rotation 
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_HORIZONTAL_ROTATION", "Rotazione orizzontale"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_HORIZONTAL_ROTATION_KEY", 90},
            // 3D Plot 
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_SAMPLE_SIZE_RANGE_CHECK", "Intervallo dimensione campione totale"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_SAMPLE_SIZE_RANGE_CHECK_KEY", 77},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_SAMPLE_SIZE_RANGE_CHECK", "Intervallo dimensione campione"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_SAMPLE_SIZE_RANGE_CHECK_KEY", 77},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_SAMPLE_SIZE_RANGE_CHECK", "Intervallo rapporto dimensione campione"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_SAMPLE_SIZE_RANGE_CHECK_KEY", 77},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_EFFECT_SIZE_RANGE_CHECK", "Intervallo della deviazione standard raggruppata"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_EFFECT_SIZE_RANGE_CHECK_KEY", 76},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_EFFECT_SIZE_RANGE_CHECK", "Intervallo della dimensione degli effetti"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_EFFECT_SIZE_RANGE_CHECK_KEY", 76},
            {"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_EFFECT_SIZE_RANGE_CHECK", "Intervallo della dimensione degli effetti (o differenza media)"},
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_EFFECT_SIZE_RANGE_CHECK_KEY", 76},

            /*************************************************************	
             * Power Analysis T test dialog settings	
             *************************************************************/
            {"IDS_POWER_ANALYSIS_PAIRED_SAMPLE_TTTEST_TITLE", "Analisi di potenza del test T a campioni accoppiati"},
            {
                    "IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_DISPLAY_TOOLTIPS_CHECK",
                    "Visualizzare i suggerimenti sul grafico quando il cursore "
                            + "del mouse viene posizionato sulla curva del grafico."
            },
            {"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_DISPLAY_TOOLTIPS_CHECK_KEY", 68},
            // Error messages 
            {"IDS_POWER_ANALYSIS_LOWER_GREATER_ERROR", "Il limite inferiore deve essere un numero maggiore di {0}."},
            {"IDS_POWER_ANALYSIS_LOWER_GREATER_EQUAL_ERROR", "Il limite inferiore deve essere un numero maggiore di o uguale a {0}."},
            {"IDS_POWER_ANALYSIS_UPPER_LESS_ERROR", "Il limite superiore deve essere inferiore a {0}."},
            {"IDS_POWER_ANALYSIS_UPPER_LESS_EQUAL_ERROR", "Il limite superiore deve essere inferiore o uguale a {0}."},
            {"IDS_POWER_ANALYSIS_INPUT_RANGE_ERROR", "Il valore di input deve essere un numero compreso tra {0} e {1}."},
            // Lower is bigger than Upper dialog 
            {
                    "IDS_POWER_ANALYSIS_INPUT_LOWER_GREATER_THAN_UPPER_ERROR",
                    "Il valore del limite superiore deve essere maggiore del valore "
                            + "del limite inferiore."
            },
            // Option 1 settings 
            {"IDS_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_ONE_EDIT", "Dimensione del campione per il gruppo 1:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_ONE_EDIT_KEY", 71},
            {"IDS_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_TWO_EDIT", "e il gruppo 2:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_TWO_EDIT_KEY", 69},
            // Option 2 Settings 
            {"IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_DIFF_RB", "Differenza media della popolazione:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_DIFF_RB_KEY", 77},
            {"IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_ONE_RB", "Media della popolazione per il gruppo 1:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_ONE_RB_KEY", 85},
            {"IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL", "e il gruppo 2:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL_KEY", 80},
            // Border Part 
            {
                    "IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_STD_DEVIATIONS_ARE_LABEL",
                    "Le deviazioni standard della popolazione sono"
            },
            {"IDS_POWER_ANALYSIS_INDEPENDENT_EQUAL_FOR_TWO_GROUPS_RB", "Uguali per due gruppi"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_EQUAL_FOR_TWO_GROUPS_RB_KEY", 86},
            // Pooled settings 
            {"IDS_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_LABEL", "Deviazione standard raggruppata:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_LABEL_KEY", 73},
            // Not equal setting 
            {"IDS_POWER_ANALYSIS_INDEPENDENT_NOT_EQUAL_FOR_TWO_GROUPS_RB", "Non uguali per due gruppi"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_NOT_EQUAL_FOR_TWO_GROUPS_RB_KEY", 86},
            {"IDS_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_ONE_LABEL", "Deviazione standard per il gruppo 1:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_ONE_LABEL_KEY", 68},
            {"IDS_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_TWO_LABEL", "e il gruppo 2:"},
            {"IDK_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_TWO_LABEL_KEY", 71},
            // Independent T Test Title 
            {"IDS_POWER_ANALYSIS_INDEPENDENT_SAMPLE_TTTEST_TITLE", "Analisi di potenza del test T a campioni indipendenti"},
            // Error message for duplicate std. dev. 
            {"IDS_POWER_ANALYSIS_INDEPENDENT_DUPLICATE_STD_DEVIATIONS_ERROR", "I due valori di deviazione standard non possono essere identici."},
            {"IDS_POWER_ANALYSIS_RELATED_SAMPLE_TTTEST_TITLE", "Analisi di potenza del test T a campioni accoppiati"},
            // Settings 
            {"IDS_POWER_ANALYSIS_RELATED_SAMPLE_SIZE", "Dimensione campione:"},
            {"IDK_POWER_ANALYSIS_RELATED_SAMPLE_SIZE_KEY", 83},
            {"IDS_POWER_ANALYSIS_RELATED_SAMPLE_SIZE_PAIRS_LABEL", "coppie"},
            // Related T-Test Check box labels 
            {"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEAN_DIFF_RB", "Differenza media della popolazione:"},
            {"IDK_POWER_ANALYSIS_RELATED_POPULATION_MEAN_DIFF_RB_KEY", 84},
            {"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_ONE_RB", "Media della popolazione per il gruppo 1:"},
            {"IDK_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_ONE_RB_KEY", 85},
            {"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL", "e il gruppo 2:"},
            {"IDK_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL_KEY", 84},
            {"IDS_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_MEAN_DIFF_RB", "Deviazione standard della popolazione per la differenza media:"},
            {"IDK_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_MEAN_DIFF_RB_KEY", 82},
            {"IDS_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_GROUP_ONE_RB", "Deviazione standard della popolazione per il gruppo 1:"},
            {"IDK_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_GROUP_ONE_RB_KEY", 68},
            {"IDS_POWER_ANALYSIS_RELATED_POOLED_STD_DEVIATION_GROUP_TWO_LABEL", "e il gruppo 2:"},
            {"IDK_POWER_ANALYSIS_RELATED_POOLED_STD_DEVIATION_GROUP_TWO_LABEL_KEY", 71},
            {"IDS_POWER_ANALYSIS_RELATED_PEARSON_LABEL", "Coefficiente di correlazione prodotto-momento di Pearson"},
            {"IDK_POWER_ANALYSIS_RELATED_PEARSON_LABEL_KEY", 69},
            // Common label   
            {"IDS_POWER_ANALYSIS_RELATED_POPULATION_STD_DEVIATIONS_GRPBOX", "Deviazione standard"},
            {"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEANS_GRPBOX", "Medio"},
            // pearson warning text 
            {"IDS_POWER_ANALYSIS_RELATED_INVALID_PEARSON_ERROR", "Il coefficinete di correlazione non può essere zero."},
            {
                    "IDS_POWER_ANALYSIS_RELATED_INVALID_PEARSON_ERROR1",
                    "Se la deviazione standard della popolazione per il gruppo 1 "
                            + "equivale al valore per il gruppo 2, il coefficinete di correlazione "
                            + "non può essere 1."
            },
            {"IDS_POWER_ANALYSIS_ONE_SAMPLE_TTTEST_TITLE", "Analisi di potenza del test T a campione singolo"},
            // Main Settings 
            {"IDS_POWER_ANALYSIS_ONE_SAMPLE_SAMPLE_SIZE", "Dimensione campione:"},
            {"IDK_POWER_ANALYSIS_ONE_SAMPLE_SAMPLE_SIZE_KEY", 83},
            {"IDS_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_STD_DEV", "Deviazione standard della popolazione:"},
            {"IDK_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_STD_DEV_KEY", 84},
            {"IDS_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_MEAN", "Media della popolazione:"},
            {"IDK_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_MEAN_KEY", 77},
            {"IDS_POWER_ANALYSIS_ONE_SAMPLE_HYPOTHESIZED_VALUE", "Valore ipotizzato:"},
            {"IDK_POWER_ANALYSIS_ONE_SAMPLE_HYPOTHESIZED_VALUE_KEY", 86}

    };


    /**
     * Returns the slash-separated path held in IMAGES_DIR, which ends in a slash so a file name
     * can be added directly after it. The method can read the field even though the field is
     * declared lower in the class, because a static final String with a literal initializer is a
     * compile-time constant. Its value is therefore fixed before any static method can run.
     */
    public static String getImageFolder() {
        return IMAGES_DIR;
    }

    /**
     * Returns the base name without a locale suffix, which is the form ResourceBundle.getBundle
     * expects. For an Italian locale, getBundle adds _it to that name and loads this class. If a
     * bundle under the plain base name exists, it becomes the parent, so keys missing here are
     * looked up there through the normal parent chain.
     */
    public static String getDefaultResourceBundleName() {
        return "com.qualara.java_client.ui.dialogs.adv_stats.res.AdvStatsResBundle";
    }

    /**
     * Returns the static table itself rather than a copy. ListResourceBundle calls this method
     * when it builds its lookup map, so any edit to the rows must be made before the first lookup
     * on this bundle. The map is built once and reused, so later changes to the array are not
     * picked up.
     */
    public Object[][] getContents() {
        return (contents);
    }

    /**
     * Written as a relative path with forward slashes and no leading slash, the package-path form
     * used when resources are looked up by name through a class loader.
     */
    private static final String IMAGES_DIR = "com/qualara/java_client/ui/dialogs/adv_stats/res/images/";
}
