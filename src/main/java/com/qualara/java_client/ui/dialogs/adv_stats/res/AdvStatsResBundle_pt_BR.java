/*
 * Supplies the Brazilian Portuguese text for a family of advanced-statistics dialogs: Cox and
 * time-dependent Cox regression, Kaplan-Meier, univariate, multivariate and repeated-measures
 * linear models, variance components, log-linear and logit models, linear mixed models,
 * multilayer-perceptron and radial-basis-function networks, and power analysis. All of it sits in
 * one static key/value table that the standard ResourceBundle machinery reads through getContents.
 * Keys starting IDS_ hold labels and titles, ERR_ and ERROR_ keys hold messages, and most IDK_
 * keys hold Integer key codes for mnemonics. Two static helpers also expose a classpath image
 * folder and the base bundle name under which this locale variant is found.
 */
package com.qualara.java_client.ui.dialogs.adv_stats.res;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle builds candidate class names by appending locale suffixes to a base
 * name, so this class is chosen when the requested locale is pt_BR and the base name matches its
 * name minus "_pt_BR". getBundle creates it by reflection. That needs a public class with a public
 * no-argument constructor, which the implicit default constructor provides because none is
 * declared. Every lookup goes through the map that ListResourceBundle builds from getContents. A
 * key missing here is then searched in any parent bundles getBundle found for less specific
 * candidates, such as the bare base name.
 */
public class AdvStatsResBundle_pt_BR extends ListResourceBundle {

    /**
     * Each row must have exactly two elements: a non-null String key and a non-null value.
     * ListResourceBundle throws NullPointerException for a null in either place when it loads the
     * table. Values take three forms. Plain Strings are read with getString. String arrays are
     * read with getStringArray, and their order is positional, so each index must keep matching
     * the same choice in every locale. Integers are read with getObject, and calling getString on
     * them fails with ClassCastException. The rows are loaded into a HashMap in order, so when a
     * key appears twice the later row wins. For example, IDS_MODEL_CUSTOM resolves to "Construir
     * termos", not the earlier "Customizado".
     */
    private static final Object[][] contents = {
	    // START COX REGRESSION RESOURCES
	    {"IDS_COX_REGRESSION", "Regress\u00e3o de Cox"},
	    // Main dialog box items
	    {"IDS_COX_REG_DEFINE_EVENT_3DOT", "Definir evento..."},
	    {"IDK_COX_REG_DEFINE_EVENT_3DOT_KEY", Integer.valueOf("70")}, //'F'
	    {"IDS_COX_REG_CATEGORICAL_3DOT", "Categ\u00f3rico..."},
	    {"IDK_COX_REG_CATEGORICAL_3DOT_KEY", Integer.valueOf("67")}, //'C'
	    {"IDS_COX_REG_PLOTS_3DOT", "Gr\u00e1ficos..."},
	    {"IDK_COX_REG_PLOTS_3DOT_KEY", Integer.valueOf("76")},  // 'L'
	    {"IDS_COX_REG_PREVIOUS", "Anterior"},
	    {"IDK_COX_REG_PREVIOUS_KEY", Integer.valueOf("86")},  // 'V'
	    {"IDS_COX_REG_NEXT", "Pr\u00f3ximo"},
	    {"IDK_COX_REG_NEXT_KEY", Integer.valueOf("78")},  // 'N'
	    {"IDS_COX_REG_MULTIPLE_ADD", ">a*b>"},
	    {"IDK_COX_REG_MULTIPLE_ADD_KEY", Integer.valueOf("160")},
	    {"IDS_COX_REG_TIME_COLON", "Tempo:"},
	    {"IDK_COX_REG_TIME_COLON_KEY", Integer.valueOf("73")},  // 'I'
	    {"IDS_COX_REG_STATUS_COLON", "Status:"},
	    {"IDK_COX_REG_STATUS_COLON_KEY", Integer.valueOf("85")},  // 'U'
	    {"IDS_COX_REG_STRATA_COLON", "Estratos:"},
	    {"IDK_COX_REG_STRATA_COLON_KEY", Integer.valueOf("84")},  // 'T'
	    {"IDS_COX_REG_COVARIATES_COLON", "Covari\u00e1veis:"},
	    {"IDK_COX_REG_COVARIATES_COLON_KEY", Integer.valueOf("65")},  // 'A'
	    {"IDS_COX_REG_METHOD_COLON", "M\u00e9todo:"},
	    {"IDK_COX_REG_METHOD_COLON_KEY", Integer.valueOf("77")},  // 'M'
	    {"IDS_COX_REG_METHOD_COMBO", new String[] {"Enter", "Forward: condicional", "Forward: LR", "Forward: Wald", "Backward: condicional", "Backward: LR", "Backward: Wald"}},
	    {"IDS_COX_REG_BLOCK_TITLE", "Bloco "},
	    // Subdialog items
	    {"ERR_COX_REG_DEFINE_EVENT_ERROR_MSG", "O valor na caixa de texto deve ser menor que o valor na sua caixa de texto associada."},
	    {"ERR_COX_REG_DEFINE_EVENT_INVALID_NUM_DIGITS_ERROR_MSG", "O valor de entrada n\u00e3o deve ultrapassar %d d\u00edgitos."},
	    {"ERR_TIME_DEPENDENT_COVARIATE_NOT_USED_MSG", "A covari\u00e1vel dependente de tempo n\u00e3o foi usada."},
	    {"IDS_COX_REG_DEFINE_EVENTS_TITLE", "Regress\u00e3o de Cox: definir evento para a vari\u00e1vel de status"},
	    {"IDS_COX_REG_DEFINE_EVENTS_TEXT", "Valor(es) indicando que o evento ocorreu"},
	    {"IDS_COX_REG_SINGLE_VALUE_COLON", "Valor \u00fanico:"},
	    {"IDK_COX_REG_SINGLE_VALUE_COLON_KEY", Integer.valueOf("83")},  // 'S'
	    {"IDS_COX_REG_RANGE_OF_VALUES_COLON", "Intervalo de valores:"},
	    {"IDK_COX_REG_RANGE_OF_VALUES_COLON_KEY", Integer.valueOf("86")},  // 'V'
	    {"IDS_COX_REG_RANGE_OF_VALUES_THROUGH", "at\u00e9"},
	    {"IDK_COX_REG_RANGE_OF_VALUES_THROUGH_KEY", Integer.valueOf("84")},  // 'T'
	    {"IDS_COX_REG_LIST_OF_VALUES_COLON", "Lista de valores:"},
	    {"IDK_COX_REG_LIST_OF_VALUES_COLON_KEY", Integer.valueOf("76")},  // 'L'
	    {"IDS_COX_REG_DEFINE_EVENTS_ADD", "Incluir"},
	    {"IDK_COX_REG_DEFINE_EVENTS_ADD_KEY", Integer.valueOf("65")}, // 'A'
	    {"IDS_COX_REG_DEFINE_EVENTS_CHANGE", "Alterar"},
	    {"IDK_COX_REG_DEFINE_EVENTS_CHANGE_KEY", Integer.valueOf("67")}, // 'C'
	    {"IDS_COX_REG_DEFINE_EVENTS_REMOVE", "Remover"},
	    {"IDK_COX_REG_DEFINE_EVENTS_REMOVE_KEY", Integer.valueOf("82")}, // 'R'
	    {"IDS_COX_REG_SAVE_TITLE", "Regress\u00e3o de Cox: salvar"},

	    {"IDS_COX_REG_SAVE_SURVIVAL_TITLE", "Salvar vari\u00e1veis de modelo"},
	    {"IDS_COX_REG_SAVE_DIAG_TITLE", "Diagn\u00f3sticos"},
	    {"IDS_COX_REG_SAVE_FUNCTION", "Fun\u00e7\u00e3o de sobreviv\u00eancia"},
	    {"IDK_COX_REG_SAVE_FUNCTION_KEY", Integer.valueOf("70")}, // 'F'
	    {"IDS_COX_REG_SAVE_STD_ERROR", "Erro padr\u00e3o da fun\u00e7\u00e3o de sobreviv\u00eancia"},
	    {"IDK_COX_REG_SAVE_STD_ERROR_KEY", Integer.valueOf("83")}, // 'S'
	    {"IDS_COX_REG_SAVE_LOG_MIN_LOG", "Fun\u00e7\u00e3o de sobreviv\u00eancia de log menos log"},
	    {"IDK_COX_REG_SAVE_LOG_MIN_LOG_KEY", Integer.valueOf("76")}, // 'L'
	    {"IDS_COX_REG_SAVE_HAZARD_FUNCTION", "Fun\u00e7\u00e3o de risco"},
	    {"IDK_COX_REG_SAVE_HAZARD_FUNCTION_KEY", Integer.valueOf("72")}, // 'H'
	    {"IDS_COX_REG_SAVE_PARTIAL_RESID", "Res\u00edduos parciais"},
	    {"IDK_COX_REG_SAVE_PARTIAL_RESID_KEY", Integer.valueOf("80")}, //'P'
	    {"IDS_COX_REG_SAVE_DFBETA", "DfBeta(s)"},
	    {"IDK_COX_REG_SAVE_DFBETA_KEY", Integer.valueOf("68")}, // 'D'
	    {"IDS_COX_REG_SAVE_X_BETA", "X * Beta"},
	    {"IDK_COX_REG_SAVE_X_BETA_KEY", Integer.valueOf("88")}, // 'X'
	    {"IDS_COX_REG_SAVE_EXPORT_TITLE", "Exportar informa\u00e7\u00f5es do modelo para o arquivo XML"},
	    {"IDS_COX_REG_SAVE_EXPORT_FILE", "Arquivo:"},
	    {"IDK_COX_REG_SAVE_EXPORT_FILE_KEY", Integer.valueOf("69")}, // 'E'
	    {"IDS_COX_REG_SAVE_EXPORT_DIALOG_TITLE", "Regress\u00e3o de Cox: salvar modelo"},
	    {"IDS_COX_REG_SAVE_EXPORT_DIALOG_FILE_FILTER", "Linguagem de marca\u00e7\u00e3o extens\u00edvel (*.xml)"},
	    {"IDS_COX_REG_SAVE_EXPORT_DIALOG_XML_FILE_EXTENSION", ".xml"},

	    {"IDS_COX_REG_OPT_TITLE", "Regress\u00e3o de Cox: op\u00e7\u00f5es"},
	    {"IDS_COX_REG_OPT_MOD_STATS_TITLE", "Estat\u00edsticas de modelo"},
	    {"IDS_COX_REG_OPT_PROB_STEPWISE_TITLE", "Probabilidade para Stepwise"},
	    {"IDS_COX_REG_OPT_PROB_PERCENTAGE", "%"},
	    {"IDS_COX_REG_OPT_CL_FOR_EXP", "Cl para exp(B)"},
	    {"IDK_COX_REG_OPT_CL_FOR_EXP_KEY", Integer.valueOf("67")}, // 'C'
	    {"IDS_COX_REG_OPT_CORRELATION_OF_EST", "Correla\u00e7\u00e3o de estimativas"},
	    {"IDK_COX_REG_OPT_CORRELATION_OF_EST_KEY", Integer.valueOf("82")}, // 'R'
	    {"IDS_COX_REG_OPT_DISP_MODEL_INFO", "Exibir informa\u00e7\u00f5es do modelo"},
	    {"IDS_COX_REG_OPT_AT_EACH_STEP", "Em cada etapa"},
	    {"IDK_COX_REG_OPT_AT_EACH_STEP_KEY", Integer.valueOf("69")},
	    {"IDS_COX_REG_OPT_AT_LAST_STEP", "Na \u00faltima etapa"},
	    {"IDK_COX_REG_OPT_AT_LAST_STEP_KEY", Integer.valueOf("76")}, // 'L'
	    {"IDS_COX_REG_OPT_ENTRY_COLON", "Entrada:"},
	    {"IDK_COX_REG_OPT_ENTRY_COLON_KEY", Integer.valueOf("78")}, // 'N'
	    {"IDS_COX_REG_OPT_REMOVAL_COLON", "Remo\u00e7\u00e3o:"},
	    {"IDK_COX_REG_OPT_REMOVAL_COLON_KEY", Integer.valueOf("77")}, // 'M'
	    {"IDS_COX_REG_OPT_MAX_ITERATIONS_COLON", "M\u00e1ximo de itera\u00e7\u00f5es:"},
	    {"IDK_COX_REG_OPT_MAX_ITERATIONS_COLON_KEY", Integer.valueOf("73")}, // 'I'
	    {"IDS_COX_REG_OPT_DISP_BASELINE_FUNC", "Exibir fun\u00e7\u00e3o de linha de base"},
	    {"IDK_COX_REG_OPT_DISP_BASELINE_FUNC_KEY", Integer.valueOf("66")}, // 'B'

	    {"IDS_COX_REG_PLOTS_TITLE", "Regress\u00e3o de Cox: gr\u00e1ficos"},
	    {"IDS_COX_PLOT_PLOT_TYPE", "Tipo de gr\u00e1fico"},
	    {"IDS_COX_PLOT_CHANGE_VALUE", "Alterar Valor"},
	    {"IDS_COX_PLOT_SURVIVAL", "Sobreviv\u00eancia"},
	    {"IDK_COX_PLOT_SURVIVAL_KEY", Integer.valueOf("83")}, // 'S'
	    {"IDS_COX_PLOT_HAZARD", "Risco"},
	    {"IDK_COX_PLOT_HAZARD_KEY", Integer.valueOf("72")}, // 'H'
	    {"IDS_COX_PLOT_LOG_MINUS_LOG", "Log menos log"},
	    {"IDK_COX_PLOT_LOG_MINUS_LOG_KEY", Integer.valueOf("76")}, // 'L'

	    {"IDS_COX_PLOT_ONE_MINUS_SURVIVAL", "Um menos sobreviv\u00eancia"},
	    {"IDK_COX_PLOT_ONE_MINUS_SURVIVAL_KEY", Integer.valueOf("79")}, // 'O'
	    {"IDS_COX_PLOT_COVARIATES_VALUES_PLOTTED_COLON", "Valores de covari\u00e1vel representados em:"},
	    {"IDK_COX_PLOT_COVARIATES_VALUES_PLOTTED_COLON_KEY", Integer.valueOf("67")}, // 'C'
	    {"IDS_COX_PLOT_SEPARATE_LINES_FOR", "Linhas separadas para:"},
	    {"IDK_COX_PLOT_SEPARATE_LINES_FOR_KEY", Integer.valueOf("70")}, // 'F'
	    {"IDS_COX_PLOT_MEAN", "M\u00e9dia"},
	    {"IDK_COX_PLOT_MEAN_KEY", Integer.valueOf("77")}, // 'M'
	    {"IDS_COX_PLOT_VALUE_COLON", "Valor:"},
	    {"IDK_COX_PLOT_VALUE_COLON_KEY", Integer.valueOf("86")}, // 'V'
	    {"IDS_COX_PLOT_CHANGE", "Alterar"},
	    {"IDK_COX_PLOT_CHANGE_KEY", Integer.valueOf("78")}, // 'N'

	    {"ERR_ONLY_CATEGORICAL_VARIABLES_MAY_MOVE", "Apenas vari\u00e1veis de categoria podem ser movidas para as Linhas separadas para: "},

	    {"IDS_COX_REG_CATEGORICAL_TITLE", "Regress\u00e3o de Cox: definir covari\u00e1veis de categoria"},
	    {"IDS_COX_CAT_COVARIATES_FOR_CATEGORICAL", "Covari\u00e1veis:"},
	    {"IDK_COX_CAT_COVARIATES_FOR_CATEGORICAL_KEY", Integer.valueOf("67")}, // 'C'
	    {"IDS_COX_CAT_CATEGORICAL_COVARIATES", "Covari\u00e1veis categ\u00f3ricas:"},
	    {"IDK_COX_CAT_CATEGORICAL_COVARIATES_KEY", Integer.valueOf("84")}, // 'T'
	    {"IDS_COX_CAT_CHANGE_CONTRAST_TITLE", "Alterar Contraste"},
	    {"IDS_COX_CAT_CONTRAST_COLON", "Contraste:"},
	    {"IDK_COX_CAT_CONTRAST_COLON_KEY", Integer.valueOf("78")}, // 'N'
	    {"IDS_COX_CAT_CHANGE", "Alterar"},
	    {"IDK_COX_CAT_CHANGE_KEY", Integer.valueOf("72")}, // 'H'
	    {"IDS_COX_CAT_REFERENCE_CATEGORY_COLON", "Categoria de refer\u00eancia:"},
	    {"IDS_COX_CAT_LAST", "\u00daltimo"},
	    {"IDK_COX_CAT_LAST_KEY", Integer.valueOf("76")}, // 'L'
	    {"IDS_COX_CAT_FIRST", "Primeiro"},
	    {"IDK_COX_CAT_FIRST_KEY", Integer.valueOf("70")}, // 'F'

	    {"IDS_COX_CAT_CONTRAST_ARRAY", new String[] {"Indicador", "Simples", "Diferen\u00e7a", "Helmert", "Repetido", "Polinomial", "Desvio"}},

	    {"ERR_COX_POLY_STR_CONTRAST_ERROR_MSG", "Contrastes polinomiais podem n\u00e3o ser especificados para vari\u00e1veis de sequ\u00eancia de caracteres."},
	    {"ERR_COX_SELECTED_VAR_USED_MULTIPLE_LINES_MSG", "Uma das vari\u00e1veis selecionadas est\u00e1 sendo usada para produzir diversas linhas em todos os gr\u00e1ficos. Apenas vari\u00e1veis categ\u00f3ricas podem ser usadas para este prop\u00f3sito. Deseja excluir a solicita\u00e7\u00e3o de diversas linhas?"},
	    {"IDS_COX_CAT_FIRST_VALUE", "primeiro"},
	    {"IDS_COX_CAT_CAT_VALUE", "Cat"},

	    // END COX REGRESSION RESOURCES

	    // START TIME-DEPENDENT COX REGRESSION RESOURCES

	    {"IDS_COX_REG_TIME_DEP_SOURCE_LIST_LABEL", " "},
	    {"IDK_COX_REG_TIME_DEP_SOURCE_LIST_LABEL_KEY", Integer.valueOf("35")},  // '#'
	    {"IDS_COX_REG_TIME_DEP_COV", "Calcular covari\u00e1vel dependente de tempo"},
	    {"IDS_COX_REG_MODEL_3DOT", "Modelo..."},

	    {"IDS_TIME_DEP_COX_REG_TITLE", "Regress\u00e3o de Cox dependente de tempo"},
	    {"ERR_TIME_DEP_VAR_NOT_PRESENT_MSG", "Esta express\u00e3o n\u00e3o usa a vari\u00e1vel de tempo T_. A covari\u00e1vel n\u00e3o \u00e9 dependente de tempo."},
	    {"IDS_EXPRESSION_FOR_COV", "Express\u00e3o para T_COV_:"},
	    {"IDK_EXPRESSION_FOR_COV_KEY", Integer.valueOf("69")}, // 'E'

	    // END TIME-DEPENDENT COX REGRESSION RESOURCES
	    // START KAPLAN MEIER RESOURCES
	    // main dlg
	    {"IDS_KAPLAN_MEIER", "Kaplan-Meier"},
	    {"IDS_KAPLAN_MEIER_TIME", "Tempo:"},
	    {"IDK_KAPLAN_MEIER_TIME_KEY", Integer.valueOf("84")}, // 'T'
	    {"IDS_KAPLAN_MEIER_SOURCE_LIST_LABEL", ""},
	    {"IDK_KAPLAN_MEIER_SOURCE_LIST_LABEL _KEY", Integer.valueOf("35")}, // '#'
	    {"IDS_KAPLAN_MEIER_DEFEVENT", "Definir evento..."},
	    {"IDK_KAPLAN_MEIER_DEFEVENT_KEY", Integer.valueOf("68")}, // 'D'
	    {"IDS_KAPLAN_MEIER_FACTOR", "Fator:"},
	    {"IDK_KAPLAN_MEIER_FACTOR_KEY", Integer.valueOf("70")}, // 'F'
	    {"IDS_KAPLAN_MEIER_STRATA", "Estratos:"},
	    {"IDK_KAPLAN_MEIER_STRATA_KEY", Integer.valueOf("65")}, // 'A'
	    {"IDS_KAPLAN_MEIER_LABELCASEBY", "Rotular casos por:"},
	    {"IDK_KAPLAN_MEIER_LABELCASEBY_KEY", Integer.valueOf("76")}, // 'L'
	    {"IDS_KAPLAN_MEIER_COMPFACTOR", "Comparar fator..."},
	    {"IDK_KAPLAN_MEIER_COMPFACTOR_KEY", Integer.valueOf("67")}, // 'C'

	    // "Define Event for Status Variable" dialog
	    {"IDS_KAPLAN_MEIER_DEFINE_EVENT", "Kaplan-Meier: definir evento para vari\u00e1vel de status"},
	    {"IDS_KAPLAN_MEIER_DEFINE_EVENT_STATE", "Valor(es) indicando que o evento ocorreu"},
	    {"ERR_KAPLAN_MEIER_DEFINE_EVENT_RANGE_WARNING", "O valor na caixa de texto deve ser menor que o valor da sua caixa de texto associada."},
	    {"IDK_KAPLAN_MEIER_DEFINE_EVENT_REMOVE_KEY", Integer.valueOf("82")}, // 'R'
	    {"IDS_KAPLAN_MEIER_DEFINE_EVENT_THROUGH", "at\u00e9"},
	    {"IDK_KAPLAN_MEIER_DEFINE_EVENT_THROUGH_KEY", Integer.valueOf("84")}, // 'T'

	    // "Compare Factor Levels" dialog
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR", "Kaplan-Meier: comparar n\u00edveis do fator"},
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_TITLE", "Estat\u00edsticas de teste"},
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_LOGRANK", "Posi\u00e7\u00e3o de log"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_LOGRANK_KEY", Integer.valueOf("76")}, // 'L'
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_BRESLOW", "Breslow"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_BRESLOW_KEY", Integer.valueOf("66")}, // 'B'
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_TARONE_WARE", "Tarone-Ware"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_TARONE_WARE_KEY", Integer.valueOf("87")}, // 'W'
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_LINEAR", "Tend\u00eancia linear para n\u00edveis do fator"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_LINEAR_KEY", Integer.valueOf("84")}, // 'T'
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_POOLED", "Em pool sobre estratos"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_POOLED_KEY", Integer.valueOf("68")}, // 'D'
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_EACH", "Para cada camada"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_EACH_KEY", Integer.valueOf("70")}, // 'F'
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_PAIRWISE", "Por par sobre estratos"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_PAIRWISE_KEY", Integer.valueOf("80")}, // 'P'
	    {"IDS_KAPLAN_MEIER_COMPARE_FACTOR_PAIREACH", "Por par para cada camada"},
	    {"IDK_KAPLAN_MEIER_COMPARE_FACTOR_PAIREACH_KEY", Integer.valueOf("82")}, // 'R'

	    // "New Variables to Save" dialog
	    {"IDS_KAPLAN_MEIER_SAVE_TITLE", "Kaplan-Meier: salvar novas vari\u00e1veis"},
	    {"IDS_KAPLAN_MEIER_SAVE_SURVIVAL", "Sobreviv\u00eancia"},
	    {"IDK_KAPLAN_MEIER_SAVE_SURVIVAL_KEY", Integer.valueOf("83")}, // 'S'
	    {"IDS_KAPLAN_MEIER_SAVE_STANDARD", "Erro padr\u00e3o de sobreviv\u00eancia"},
	    {"IDK_KAPLAN_MEIER_SAVE_STANDARD_KEY", Integer.valueOf("69")}, // 'E'
	    {"IDS_KAPLAN_MEIER_SAVE_HAZARD", "Risco"},
	    {"IDK_KAPLAN_MEIER_SAVE_HAZARD_KEY", Integer.valueOf("72")}, // 'H'
	    {"IDS_KAPLAN_MEIER_SAVE_CUMULATIVE", "Eventos acumulativos"},
	    {"IDK_KAPLAN_MEIER_SAVE_CUMULATIVE_KEY", Integer.valueOf("67")}, // 'C'

	    // "Options" dialog
	    {"IDS_KAPLAN_MEIER_OPTIONS_TITLE", "Kaplan-Meier: op\u00e7\u00f5es"},
	    {"IDS_KAPLAN_MEIER_OPTIONS_STATS", "Estat\u00edsticas"},
	    {"IDS_KAPLAN_MEIER_OPTIONS_STATS_SURVIVAL", "Tabela(s) de sobreviv\u00eancia"},
	    {"IDK_KAPLAN_MEIER_OPTIONS_STATS_SURVIVAL_KEY", Integer.valueOf("83")}, // 'S'
	    {"IDS_KAPLAN_MEIER_OPTIONS_STATS_MEAN", "Sobreviv\u00eancia de m\u00e9dia e mediana"},
	    {"IDK_KAPLAN_MEIER_OPTIONS_STATS_MEAN_KEY", Integer.valueOf("77")}, // 'M'
	    {"IDS_KAPLAN_MEIER_OPTIONS_STATS_QUARTILES", "Quartis"},
	    {"IDK_KAPLAN_MEIER_OPTIONS_STATS_QUARTILES_KEY", Integer.valueOf("81")}, // 'Q'
	    {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS", "Gr\u00e1ficos"},
	    {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_SURVIVAL", "Sobreviv\u00eancia"},
	    {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_SURVIVAL_KEY", Integer.valueOf("86")}, // 'V'
	    {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_MINUS", "Um menos sobreviv\u00eancia"},
	    {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_MINUS_KEY", Integer.valueOf("79")}, // 'O'
	    {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_HAZARD", "Risco"},
	    {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_HAZARD_KEY", Integer.valueOf("72")}, // 'H'
	    {"IDS_KAPLAN_MEIER_OPTIONS_PLOTS_LOGSURVIVAL", "Log de sobreviv\u00eancia"},
	    {"IDK_KAPLAN_MEIER_OPTIONS_PLOTS_LOGSURVIVAL_KEY", Integer.valueOf("76")}, // 'L'

	    // END KAPLAN MEIER RESOURCES

	    // START UNIVARIATE RESOURCES

	    {"IDS_UNIVARIATE", "Univariado"},
	    {"IDS_UNIVARIATE_SOURCE_LIST_LABEL", ""},
	    {"IDK_UNIVARIATE_SOURCE_LIST_LABEL_KEY", Integer.valueOf("35")}, // '#'
	    {"IDS_DEPENDENT_VARIABLE", "Vari\u00e1vel dependente:"},
	    {"IDK_DEPENDENT_VARIABLE_KEY", Integer.valueOf("68")}, // 'D'
	    {"IDS_FIXED_FACTOR", "Fator(es) fixo(s):"},
	    {"IDK_FIXED_FACTOR_KEY", Integer.valueOf("70")}, // 'F'
	    {"IDS_RANDOM_FACTOR", "Fator(es) aleat\u00f3rio(s):"},
	    {"IDK_RANDOM_FACTOR_KEY", Integer.valueOf("65")}, // 'A'
	    {"IDS_UNIVARIATE_COVARIATE", "Covari\u00e1vel(is):"},
	    {"IDK_UNIVARIATE_COVARIATE_KEY", Integer.valueOf("67")}, // 'C'
	    {"IDS_WLSWEIGHT", "Pondera\u00e7\u00e3o WLS:"},
	    {"IDK_WLSWEIGHT_KEY", Integer.valueOf("87")}, // 'W'
	    {"IDS_CONTRAST_DEFAULT_SUFFIX", "(Nenhum)"},

	    // Model panel error message
	    {"ERR_MODEL_NOT_SPECIFIED_MESSAGE", "Essa an\u00e1lise n\u00e3o pode ser executada at\u00e9 que um modelo tenha sido especificado."},

	    // Model sub-panel
	    {"IDS_UNIVARIATE_MODEL_TITLE", "Univari\u00e1vel: modelo"},
	    {"IDS_INCLUDE_INTERCEPT", "Incluir intercepto no modelo"},
	    {"IDK_INCLUDE_INTERCEPT_KEY", Integer.valueOf("73")}, // 'I'
	    {"IDS_UNIVARIATE_MODEL_LIST_LABEL", "Modelo:"},
	    {"IDK_UNIVARIATE_MODEL_LIST_LABEL_KEY", Integer.valueOf("77")}, // 'M'

	    // Contrasts sub-panel
	    {"IDS_UNIVARIATE_CONTRASTS_TITLE", "Univari\u00e1vel: contrastes"},
	    {"IDS_CONTRAST_FACTORS", "Fatores:"},
	    {"IDK_CONTRAST_FACTORS_KEY", Integer.valueOf("70")}, // 'F'
	    {"IDS_CHANGE_CONTRASTS", "Alterar Contraste"},
	    {"IDS_CONTRAST", "Contraste:"},
	    {"IDK_CONTRAST_KEY", Integer.valueOf("78")}, // 'N'
	    {"IDS_CHANGE_BUTTON", "Alterar"},
	    {"IDK_CHANGE_BUTTON_KEY", Integer.valueOf("67")}, // 'C'
	    {"IDS_UNIVARIATE_REFERENCE_CATEGORY", "Categoria de refer\u00eancia:"},
	    {"IDS_CONTRAST_LAST", "\u00daltimo"},
	    {"IDK_CONTRAST_LAST_KEY", Integer.valueOf("76")}, // 'L'
	    {"IDS_CONTRAST_FIRST", "Primeiro"},
	    {"IDK_CONTRAST_FIRST_KEY", Integer.valueOf("82")}, // 'R'
	    {"IDS_CONTRAST_COMBO_ITEMS", new String[] {"Nenhum", "Desvio", "Simples", "Diferen\u00e7a", "Helmert", "Repetido", "Polinomial"}},
	    {"IDS_CONTRAST_COMBO_ITEMS_WITHOUT_NONE", new String[] {"Desvio", "Simples", "Diferen\u00e7a", "Helmert", "Repetido", "Polinomial"}},
	    {"IDS_CONTRAST_COMBO_POLYNOMIAL_ITEM", "(Polinomial)"},
	    {"ERR_CONTRAST_POLYNOMIAL_MAY_NOT_BE_SPECIFIED_FOR_STRING_VAR_MSG", "Contrastes polinomiais podem n\u00e3o ser especificados para vari\u00e1veis de sequ\u00eancia de caracteres."},

	    // Profile plots sub-panel
	    {"IDS_UNIVARIATE_PROFILEPLOTS_TITLE", "Univari\u00e1vel: gr\u00e1ficos de perfil"},

	    // Post Hoc sub-panel
	    {"IDS_UNIVARIATE_POST_HOC_TITLE", "Univari\u00e1vel: compara\u00e7\u00f5es m\u00faltiplas post hoc para m\u00e9dias observadas"},

		{"IDS_GLM_FACTOR","Fator(es):"},
		{"IDK_GLM_FACTOR_KEY",Integer.valueOf("70")}, // F

		{"IDS_POST_HOC_TEST_FOR","Testes post-hoc para:"},
		{"IDK_POST_HOC_TEST_FOR_KEY",Integer.valueOf("80")}, // P

		{"IDS_EQUAL_VARIANCE_ASSUMED","Vari\u00e2ncias iguais presumidas"},
		{"IDS_LSD","DMS"},
		{"IDK_LSD_KEY",Integer.valueOf("76")},
		{"IDS_BONFERRONI","Bonferroni"},
		{"IDK_BONFERRONI_KEY",Integer.valueOf("66")},
		{"IDS_SIDAK","Sidak"},
		{"IDK_SIDAK_KEY",Integer.valueOf("73")}, // I
		{"IDS_SCHEFFE","Scheffe"},
		{"IDK_SCHEFFE_KEY",Integer.valueOf("67")},
		{"IDS_REGWF","R-E-G-W-F"},
		{"IDK_REGWF_KEY",Integer.valueOf("82")}, // R
		{"IDS_REGWQ","R-E-G-W-Q"},
		{"IDK_REGWQ_KEY",Integer.valueOf("81")}, //Q
		{"IDS_SNK","S-N-K"},
		{"IDK_SNK_KEY",Integer.valueOf("83")},  // S
		{"IDS_TURKEY","Tukey"},
		{"IDK_TURKEY_KEY",Integer.valueOf("84")}, // T
		{"IDS_TURKEYSB","B de Tukey"},
		{"IDK_TURKEYSB_KEY",Integer.valueOf("75")}, // K
		{"IDS_DUNCAN","Duncan"},
		{"IDK_DUNCAN_KEY",Integer.valueOf("68")}, // D
		{"IDS_HOCHBERGSGT2","GT2 de Hochberg"},
		{"IDK_HOCHBERGSGT2_KEY",Integer.valueOf("72")}, // H
		{"IDS_GABRIEL","Gabriel"},
		{"IDK_GABRIEL_KEY",Integer.valueOf("71")},  // G
		{"IDS_WALLER_DUNCAN","Waller-Duncan"},
		{"IDK_WALLER_DUNCAN_KEY",Integer.valueOf("87")}, // W
		{"IDS_ERROR_RATIO_TYPE","Raz\u00e3o de erro do Tipo I/Tipo II:"},
		{"IDK_ERROR_RATIO_TYPE_KEY",Integer.valueOf("47")},
		{"IDS_DUNNETT","Dunnett"},
		{"IDK_DUNNETT_KEY",Integer.valueOf("69")}, // E
		{"IDS_CONTROL_CATEGORY","Categoria de controle:"},
		{"IDK_CONTROL_CATEGORY_KEY",Integer.valueOf("89")}, // Y
		{"IDS_POSTHOC_LAST","\u00daltima"},
		{"IDS_POSTHOC_FIRST","Primeira"},

		{"IDS_POSTHOC_TEST","Teste"},
		{"IDS_TWOSIDED","2 lados"},
		{"IDK_TWOSIDED_KEY",Integer.valueOf("50")}, // 2
		{"IDS_LTCONTROL","< Controle"},
		{"IDK_LTCONTROL_KEY",Integer.valueOf("79")}, // O
		{"IDS_GTCONTROL","> Controle"},
		{"IDK_GTCONTROL_KEY",Integer.valueOf("78")}, // N
		{"IDS_EQUAL_VARIENCE_NOT_ASSUMED","Vari\u00e2ncias iguais n\u00e3o presumidas"},
		{"IDS_TAMHANES_T2","T2 de Tamhane"},
		{"IDK_TAMHANES_T2_KEY",Integer.valueOf("77")}, // M
		{"IDS_DUNNETTS_T3","T3 de Dunnett"},
		{"IDK_DUNNETTS_T3_KEY",Integer.valueOf("51")}, // 3
		{"IDS_GAMES_HOWELL","Games-Howell"},
		{"IDK_GAMES_HOWELL_KEY",Integer.valueOf("65")}, // A
		{"IDS_DUNNETTS_C","C de Dunnett"},
		{"IDK_DUNNETTS_C_KEY",Integer.valueOf("85")}, // U

	    // Save sub-panel
	    {"IDS_UNIVARIATE_SAVE_TITLE", "Univari\u00e1vel: salvar"},
	    // Predicted Values border
	    {"IDS_GLM_PREDICTED_VALUES","Valores preditos"},
	    {"IDS_PRE_UNSTANDARDIZED","N\u00e3o padronizado"},
	    {"IDK_PRE_UNSTANDARDIZED_KEY",Integer.valueOf("85")}, // U
	    {"IDS_PRE_WEIGHTED","Ponderado"},
	    {"IDK_PRE_WEIGHTED_KEY",Integer.valueOf("69")}, // E
	    {"IDS_STANDARD_ERROR","Erro padr\u00e3o"},
	    {"IDK_STANDARD_ERROR_KEY",Integer.valueOf("84")}, // T
	    // Residuals border
	    {"IDS_GLM_RESIDUALS","Residuais"},
	    {"IDS_RES_UNSTANDARDIZED","N\u00e3o padronizado"},
	    {"IDK_RES_UNSTANDARDIZED_KEY",Integer.valueOf("78")}, // N
	    {"IDS_RES_WEIGHTED","Ponderado"},
	    {"IDK_RES_WEIGHTED_KEY",Integer.valueOf("71")}, // G
	    {"IDS_RES_STANDARDIZED","Padronizado"},
	    {"IDK_RES_STANDARDIZED_KEY",Integer.valueOf("65")}, // A
	    {"IDS_STUDIENTIZED","Studentizado"},
	    {"IDK_STUDIENTIZED_KEY",Integer.valueOf("83")}, // S
	    {"IDS_DELETED","Exclu\u00eddo"},
	    {"IDK_DELETED_KEY",Integer.valueOf("68")}, // D
	    // Diagnostics border
	    {"IDS_DIAGNOSTICS","Diagn\u00f3sticos"},
	    {"IDS_COOKS_DISTANCE","Dist\u00e2ncia de Cook"},
	    {"IDK_COOKS_DISTANCE_KEY",Integer.valueOf("75")}, // K
	    {"IDS_LEVERAGE_VALUES","Valores de Alavancagem"},
	    {"IDK_LEVERAGE_VALUES_KEY",Integer.valueOf("86")}, // V
	    // Coefficient statistics border
	    {"IDS_COEFFICIENT_STATS","Estat\u00edsticas de coeficiente"},
	    {"IDS_CREATE_COEFFICIENT_STATS","Criar estat\u00edsticas de coeficiente"},
	    {"IDK_CREATE_COEFFICIENT_STATS_KEY",Integer.valueOf("70")}, // F
	    // Destination border
	    {"IDS_CREATE_NEW_DATASET","Criar novo conjunto de dados"},
	    {"IDK_CREATE_NEW_DATASET_KEY",Integer.valueOf("82")}, // R
	    {"IDS_DATASET_NAME","Nome do conjunto de dados:"},
	    {"IDK_DATASET_NAME_KEY",Integer.valueOf("77")}, // M
	    {"IDS_WRITE_NEW_DATA_FILE","Gravar um novo arquivo de dados"},
	    {"IDK_WRITE_NEW_DATA_FILE_KEY",Integer.valueOf("87")}, // W
	    {"IDS_FILE_BUTTON","Arquivo..."},
	    {"IDK_FILE_BUTTON_KEY",Integer.valueOf("76")}, // L
	    {"IDS_UNIVARIATE_FILE_CHOOSER_TITLE", "Fatorial geral: salvar no arquivo"},
	    {"IDS_FILE_FILTER_DESC","SPSS Statistics (*.sav)"},
	    {"IDS_SAVE_FILE_EXTENSION",".sav"},
	    // Coefficient Statistics destination border
	    {"IDS_COEFFICIENT_STATS_DESTINATION","Destino"},
	    {"IDS_COEFFICIENT_STATS_TYPE","Tipo"},
	    {"IDS_STD_STATISTICS","Estat\u00edsticas padr\u00e3o"},
	    {"IDK_STD_STATISTICS_KEY",Integer.valueOf("73")}, // I
	    {"IDS_HETEROSKEDASTICITY_STATISTICS","Estat\u00edsticas consistentes com Heteroscedasticidade"},
	    {"IDK_HETEROSKEDASTICITY_STATISTICS_KEY",Integer.valueOf("72")}, // H
	    {"IDS_COEFFICIENT_STATS_TYPE_REQUIREMENT","Requer que estimativas de par\u00e2metro com erros padr\u00e3o robustos sejam selecionadas em Op\u00e7\u00f5es."},

	    // Univariate: Options
	    {"IDS_UNIVARIATE_OPTIONS_TITLE","Univari\u00e1vel: op\u00e7\u00f5es"},
	    {"IDS_UNIVARIATE_EMMEANS_TITLE","Univari\u00e1vel: m\u00e9dias marginais estimadas"},
	    {"IDS_ESTIMATED_MARGINAL_MEANS","M\u00e9dias marginais estimadas"},
	    {"IDS_FACTORS_AND_FACTOR_INTERACTIONS","Fator(es) e intera\u00e7\u00f5es entre fatores:"},
	    {"IDK_FACTORS_AND_FACTOR_INTERACTIONS_KEY",Integer.valueOf("70")}, // F
	    {"IDS_DISPLAY_MEANS_FOR","Exibir m\u00e9dias para:"},
	    {"IDK_DISPLAY_MEANS_FOR_KEY",Integer.valueOf("77")}, // M
	    {"IDS_GLM_COMPARE_MAIN_EFFECTS","Comparar efeitos principais"},
	    {"IDK_GLM_COMPARE_MAIN_EFFECTS_KEY",Integer.valueOf("79")}, // O
	    {"IDS_CONFIDENCE_INTERVAL_ADJUSTMENT","Ajustamento do intervalo de confian\u00e7a:"},
	    {"IDK_CONFIDENCE_INTERVAL_ADJUSTMENT_KEY",Integer.valueOf("78")}, // N
	    {"IDS_DISPLAY","Exibir"},
	    {"IDS_DISCRIPTIVE_STATITICS","Estat\u00edstica descritiva"},
	    {"IDK_DISCRIPTIVE_STATITICS_KEY",Integer.valueOf("68")}, // D

	    {"IDS_ESTIMATE_OF_EFFECT_SIZE","Estimativas de tamanho de efeito"},
	    {"IDK_ESTIMATE_OF_EFFECT_SIZE_KEY",Integer.valueOf("69")}, // E
	    {"IDS_OBSERVED_POWER","Pot\u00eancia observada"},
	    {"IDK_OBSERVED_POWER_KEY",Integer.valueOf("66")}, // B
	    {"IDS_UNIVARIATE_PARAMETER_ESTIMATES","Estimativas dos par\u00e2metros"},
	    {"IDK_UNIVARIATE_PARAMETER_ESTIMATES_KEY",Integer.valueOf("84")}, // T
	    {"IDS_CONTRACT_COEFFICIENT_MATRIX","Matriz de coeficiente de contraste"},
	    {"IDK_CONTRACT_COEFFICIENT_MATRIX_KEY",Integer.valueOf("79")}, // O
	    {"IDS_HOMOGENEITY_TESTS","Testes de homogeneidade"},
	    {"IDK_HOMOGENEITY_TESTS_KEY",Integer.valueOf("72")}, // H
	    {"IDS_SPREAD_VS_LEVEL_PLOT","Dispers\u00e3o vs. gr\u00e1fico de n\u00edvel"},
	    {"IDK_SPREAD_VS_LEVEL_PLOT_KEY",Integer.valueOf("80")}, // P
	    {"IDS_RESIDUAL_PLOT","Gr\u00e1fico de res\u00edduos"},
	    {"IDK_RESIDUAL_PLOT_KEY",Integer.valueOf("82")}, // R
	    {"IDS_LACK_OF_FIT","Falta de ajuste"},
	    {"IDK_LACK_OF_FIT_KEY",Integer.valueOf("76")}, //L
	    {"IDS_GENERAL_ESTIMABLE_FUNCTION","Fun\u00e7\u00e3o estim\u00e1vel geral"},
	    {"IDK_GENERAL_ESTIMABLE_FUNCTION_KEY",Integer.valueOf("71")},  //G
	    {"IDS_SIGNIFICANCE_LEVEL_EDIT_LABEL","N\u00edvel de signific\u00e2ncia:"},
	    {"IDK_SIGNIFICANCE_LEVEL_EDIT_LABEL_KEY",Integer.valueOf("86")}, //V
	    {"IDS_GLM_CONFIDENCE_INTERVAL","Os intervalos de confian\u00e7a s\u00e3o"},
		{"IDS_OPTIONS_OVERALL","(GERAL)"},
		{"IDS_CONFIDENCE_INTERVAL_PERCENT_SIGN","%"},
		{"IDS_UNIVARIATE_OPTIONS_FACTORS_TOOLTIP","Listar todos os fatores (nenhuma covari\u00e1vel) como selecionado para seu modelo."},
	{"IDS_UNIVARIATE_OPTIONS_TEST_TOOLTIP","Selecione os fatores e intera\u00e7\u00f5es que voc\u00ea deseja que tenham m\u00e9dias marginais estimadas. Um modelo de efeitos fixos \u00e9 usado para determinar as m\u00e9dias marginais estimadas."},
	{"IDS_UNIVARIATE_POSTHOC_FACTORS_TOOLTIP","Lista os fatores selecionados para testes."},
	{"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR","Estimativas de par\u00e2metro com erros padr\u00e3o robustos"},
	{"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_KEY",Integer.valueOf("85")},  // U
	{"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC0","HC0"},
	{"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC0_KEY",Integer.valueOf("48")}, // 0
	{"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC1","HC1"},
	{"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC1_KEY",Integer.valueOf("49")},  // 1
	{"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC2","HC2"},
	{"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC2_KEY",Integer.valueOf("50")}, // 2
	{"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC3","HC3"},
	{"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC3_KEY",Integer.valueOf("51")}, // 3
	{"IDS_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC4","HC4"},
	{"IDK_UNIVARIATE_PARAMETER_ESTIMATES_WITH_ROBUST_STANDARD_ERROR_HC4_KEY",Integer.valueOf("52")}, // 4
	{"IDS_HETEROTEST","Testes de Heterocedasticidade"},

	{"IDS_MODIFIED_BREUSCH_PAGAN_TEST","Teste Breusch-Pagan Modificado"},
	{"IDK_MODIFIED_BREUSCH_PAGAN_TEST",Integer.valueOf("77")}, // M
	{"IDS_F_TEST","Teste F"},
	{"IDK_F_TEST",Integer.valueOf("70")}, // F
	{"IDS_BREUSCH_PAGAN_TEST","Teste Breusch-Pagan"},
	{"IDK_BREUSCH_PAGAN_TEST",Integer.valueOf("65")}, // A
	{"IDS_WHITE_TEST","Teste de White"},
	{"IDK_WHITE_TEST",Integer.valueOf("87")}, // W

	{"IDS_MODELBTN","Modelo..."},
	{"IDS_UNIVARIATE_AUXILIARY_TITLE","Univariado: modelo de Regress\u00e3o Auxiliar"},
	{"IDS_AUX_USE_PREDICTED_VALUES","Usar valores preditos"},
	{"IDK_AUX_USE_PREDICTED_VALUES",Integer.valueOf("80")}, // P

	{"IDS_AUX_USE_UNIVARIATE_MODEL_BRSCH","Usar modelo univariado"},
	{"IDK_AUX_USE_UNIVARIATE_MODEL_BRSCH",Integer.valueOf("85")}, //U
	{"IDS_AUX_CUSTOM_MODEL_BRSCH","Modelo customizado"},
	{"IDK_AUX_CUSTOM_MODEL_BRSCH",Integer.valueOf("67")}, // C
	{"IDS_AUX_USE_UNIVARIATE_MODEL_MOD","Usar modelo univariado"},
	{"IDK_AUX_USE_UNIVARIATE_MODEL_MOD",Integer.valueOf("85")}, // U
	{"IDS_AUX_CUSTOM_MODEL_MOD","Modelo customizado"},
	{"IDK_AUX_CUSTOM_MODEL_MOD",Integer.valueOf("67")}, // C
	{"IDS_AUX_USE_UNIVARIATE_MODEL_F","Usar modelo univariado"},
	{"IDK_AUX_USE_UNIVARIATE_MODEL_F",Integer.valueOf("85")}, // U
	{"IDS_AUX_CUSTOM_MODEL_F","Modelo customizado"},
	{"IDK_AUX_CUSTOM_MODEL_F",Integer.valueOf("67")}, // C

	{"IDS_AUX_CUSTOM_MODEL_TITLE_MODBRSCH","Modelo Customizado para Teste Breusch-Pagan Modificado"},
	{"IDS_AUX_CUSTOM_MODEL_TITLE_BRSCH","Modelo Customizado para Teste Breusch-Pagan"},
	{"IDS_AUX_CUSTOM_MODEL_TITLE_FTEST","Modelo Customizado para Teste F"},

	{"IDS_AUX_BUILD_TERMS","Construir termos"},
	{"IDK_AUX_BUILD_TERMS",Integer.valueOf("68")}, // D
	{"IDS_AUX_BUILD_CUSTOM_TERMS","Construir termos customizados"},
	{"IDK_AUX_BUILD_CUSTOM_TERMS",Integer.valueOf("66")},  // B
	{"IDS_AUX_FACT_AND_COVAR","Fatores e covari\u00e1veis:"},
	{"IDK_AUX_FACT_AND_COVAR_KEY",Integer.valueOf("86")}, // V
	{"IDS_AUX_MODEL","Modelo:"},
	{"IDK_AUX_MODEL_KEY",Integer.valueOf("79")}, // O

	{"IDS_AUX_BY_BUTTON","Por*"},
	{"IDK_AUX_BY_BUTTON_KEY",Integer.valueOf("89")}, // Y
	{"IDS_AUX_WITH_IN_BUTTON","(Dentre)"},
	{"IDK_AUX_WITH_IN_BUTTON_KEY",Integer.valueOf("87")}, // W
	{"IDS_AUX_CLEAR_TERM_BUTTON","Eliminar termo"},
	{"IDK_AUX_CLEAR_TERM_BUTTON_KEY",Integer.valueOf("69")}, // E
	{"IDS_AUX_ADD_BUTTON","Incluir"},
	{"IDK_AUX_ADD_BUTTON_KEY",Integer.valueOf("65")}, // A
	{"IDS_AUX_REMOVE_BUTTON","Remover"},
	{"IDK_AUX_REMOVE_BUTTON_KEY",Integer.valueOf("82")}, // R
	{"IDS_AUX_BUILD_TERM","Construir termo"},
	{"IDS_AUX_INCLUDE_INTERCEPTS","Incluir intercepto"},
	{"IDK_AUX_INCLUDE_INTERCEPTS_KEY",Integer.valueOf("85")}, // U
	{"IDS_AUX_SUM_OF_SQUARES","Soma dos quadrados:"},
	{"IDK_AUX_SUM_OF_SQUARES_KEY",Integer.valueOf("77")}, // M
	{"IDS_AUX_MIXED_MODEL_FACTORIAL","Fatorial"},
	{"IDS_AUX_MIXED_MODEL_MAIN_EFFECTS","Efeitos principais"},
	{"IDS_AUX_MIXED_MODEL_INTERACTION","Intera\u00e7\u00e3o"},
	{"IDS_AUX_MIXED_MODEL_2_WAY","Todos de 2 fatores"},
	{"IDS_AUX_MIXED_MODEL_3_WAY","Todos de 3 fatores"},
	{"IDS_AUX_MIXED_MODEL_4_WAY","Todos de 4 fatores"},
	{"IDS_AUX_MIXED_MODEL_5_WAY","Todos de 5 fatores"},
	{"IDS_AUX_ALL_SQUARES","Todos os quadrados"},
	{"IDS_AUX_BUILD_TERM_TEXT","Construir termo:"},
	{"ERR_AUX_FACTORS_NOT_ADDED_MSG","A sele\u00e7\u00e3o cont\u00e9m fatores. Fatores quadrados n\u00e3o s\u00e3o inclu\u00eddos."},

	// Warning messages
	{"ERR_GLM_UNUSED_FACTORS_AND_COVARIATE_MESSAGE", "Os seguintes fatores ou covari\u00e1veis n\u00e3o s\u00e3o usados no modelo: %s"},

	// END UNIVARIATE RESOURCES

	// START MULTIVARIATE RESOURCES
	{"IDS_MULTIVARIATE_SOURCE_LIST_LABEL", " "},
	{"IDK_MULTIVARIATE_SOURCE_LIST_LABEL_KEY", Integer.valueOf("35")}, // '#'
	{"IDS_MULTIVARIATE", "Multivariado"},
	{"IDS_MULTIVARIATE_DEPENDENT_VARIABLE", "Vari\u00e1veis dependentes:"},
	{"IDK_MULTIVARIATE_DEPENDENT_VARIABLE_KEY", Integer.valueOf("68")}, // 'D'
	{"IDS_MULTIVARIATE_FIXED_FACTOR", "Fator(es) fixo(s):"},
	{"IDK_MULTIVARIATE_FIXED_FACTOR_KEY", Integer.valueOf("70")}, // 'F'
	{"IDS_MULTIVARIATE_COVARIATE", "Covari\u00e1vel(is):"},
	{"IDK_MULTIVARIATE_COVARIATE_KEY", Integer.valueOf("67")}, // 'C'
	{"IDS_MULTIVARIATE_WLSWEIGHT", "Pondera\u00e7\u00e3o WLS:"},
	{"IDK_MULTIVARIATE_WLSWEIGHT_KEY", Integer.valueOf("87")}, // 'W'
	// Various
	{"IDS_MULTIVARIATE_CONTRAST_DEFAULT_SUFFIX", "Nenhum"},

	// Model sub-panel
	{"IDS_MULTIVARIATE_MODEL_TITLE", "Multivariado: modelo"},

	// Contrasts sub-panel
	{"IDS_MULTIVARIATE_CONTRASTS_TITLE", "Multivariado: contrastes"},

	// Profile plots sub-panel
	{"IDS_MULTIVARIATE_PROFILEPLOTS_TITLE", "Multivariado: gr\u00e1ficos de perfil"},

	// Post Hoc sub-panel
	{"IDS_MULTIVARIATE_POST_HOC_TITLE", "Multivariado: compara\u00e7\u00f5es m\u00faltiplas post hoc para m\u00e9dias observadas"},
	{"IDS_MULTIVARIATE_FACTOR", "Fator(es):"},
	{"IDK_MULTIVARIATE_FACTOR_KEY", Integer.valueOf("70")}, //F
	{"IDS_MULTIVARIATE_POST_HOC_TEST_FOR", "Testes post-hoc para:"},
	{"IDK_MULTIVARIATE_POST_HOC_TEST_FOR_KEY", Integer.valueOf("80")}, //P
	{"IDS_MULTIVARIATE_EQUAL_VARIANCE_ASSUMED", "Vari\u00e2ncias iguais presumidas"},

	// Save sub-panel
	{"IDS_MULTIVARIATE_SAVE_TITLE", "Multivariado: salvar"},

	{"IDS_MULTIVARIATE_FILE_CHOOSER_TITLE", "Multivariado: salvar no arquivo"},

	// Options sub-panel
	{"IDS_MULTIVARIATE_OPTIONS_TITLE", "Multivariado: op\u00e7\u00f5es"},
	{"IDS_MULTIVARIATE_EMMEANS_TITLE", "Multivari\u00e1vel: m\u00e9dias marginais estimadas"},
	{"IDS_MULTIVARIATE_SSCP_MATRICES", "Matrizes SSCP"},
	{"IDK_MULTIVARIATE_SSCP_MATRICES_KEY", Integer.valueOf("83")}, //S
	{"IDS_MULTIVARIATE_RESIDUAL_SSCP_MAT", "Matriz SSCP de res\u00edduos"},
	{"IDK_MULTIVARIATE_RESIDUAL_SSCP_MAT_KEY", Integer.valueOf("67")}, //C
	{"IDS_MULTIVARIATE_TRANSFORM_MATRIX", "Matriz de transforma\u00e7\u00e3o"},
	{"IDK_MULTIVARIATE_TRANSFORM_MATRIX_KEY", Integer.valueOf("65")}, //A
	{"IDS_MULTIVARIATE_HOMOGENEITY_TESTS", "Testes de homogeneidade"},
	{"IDK_MULTIVARIATE_HOMOGENEITY_TESTS_KEY", Integer.valueOf("72")}, //H
	{"IDS_MULTIVARIATE_SPREAD_VS_LEVEL_PLOT", "Dispers\u00e3o vs. gr\u00e1fico de n\u00edvel"},
	{"IDK_MULTIVARIATE_SPREAD_VS_LEVEL_PLOT_KEY", Integer.valueOf("80")}, //P
	{"IDS_MULTIVARIATE_RESIDUAL_PLOT", "Gr\u00e1fico de res\u00edduos"},
	{"IDK_MULTIVARIATE_RESIDUAL_PLOT_KEY", Integer.valueOf("82")}, //R
	{"IDS_MULTIVARIATE_LACK_OF_FIT", "Teste de falta de ajuste"},
	{"IDK_MULTIVARIATE_LACK_OF_FIT_KEY", Integer.valueOf("76")}, //L
	{"IDS_MULTIVARIATE_GENERAL_ESTIMABLE_FUNCTION", "Fun\u00e7\u00e3o estim\u00e1vel geral"},
	{"IDK_MULTIVARIATE_GENERAL_ESTIMABLE_FUNCTION_KEY", Integer.valueOf("71")}, // G
	{"IDS_MULTIVARIATE_SIGNIFICANCE_LEVEL_EDIT_LABEL", "N\u00edvel de signific\u00e2ncia:"},
	{"IDK_MULTIVARIATE_SIGNIFICANCE_LEVEL_EDIT_LABEL_KEY", Integer.valueOf("86")},// V
	{"IDS_MULTIVARIATE_CONFIDENCE_INTERVAL", "Os intervalos de confian\u00e7a s\u00e3o "},
	{"IDS_MULTIVARIATE_OPTIONS_OVERALL", "(GERAL)"},
	{"IDS_MULTIVARIATE_CONFIDENCE_INTERVAL_PERCENT_SIGN", "%"},

	// END MULTIVARIATE RESOURCES

	// START REPEATED MEASURES RESOURCES
	{"ERR_REPEATED_MEASURE_DEFINE_ERR_MSG", "As altera\u00e7\u00f5es est\u00e3o pendentes. Deseja descartar?"},
	{"ERR_REPEATED_MEASURE_SKELETON_ALERT", "Este conjunto de fatores e medidas iria gerar espa\u00e7os reservados(_?_)para vari\u00e1veis extensas demais para a caixa de di\u00e1logo de Medidas repetidas"},
	{"ERR_REPEATED_MEASURE_DUPLICATES", "Esse nome de vari\u00e1vel duplica a outra vari\u00e1vel que est\u00e1 sendo criada."},
	{"ERR_REPEATED_MEASURE_DUPLICATES1", "A lista de resposta aceita apenas vari\u00e1veis que n\u00e3o aparecem em outra lista de resposta."},
	{"ERR_REPEATED_MEASURE_INSERT_ALERT_SUB", "A lista de resposta aceita apenas %1$s vari\u00e1vel(is), e a sele\u00e7\u00e3o atual cont\u00e9m %2$s."},
	{"IDS_REPEATED_MEASURE_DEFINE_TITLE", "Fator(es) de defini\u00e7\u00e3o de medidas repetidas"},
	{"IDS_REPEATED_MEASURE_DEFINE_FACTORNAME", "Nome do fator dentro do assunto:"},
	{"IDK_REPEATED_MEASURE_DEFINE_FACTORNAME_KEY", Integer.valueOf("87")}, //W

	{"IDS_REPEATED_MEASURES_FILE_CHOOSER_TITLE", "Medidas repetidas: salvar no arquivo"},
	{"IDS_REPEATED_MEASURE_DEFINE_LEVELS", "N\u00famero de n\u00edveis:"},
	{"IDK_REPEATED_MEASURE_DEFINE_LEVELS_KEY", Integer.valueOf("76")}, //L
	{"IDS_REPEATED_MEASURE_DEFINE_MEASURENAME", "Nome da medida:"},
	{"IDK_REPEATED_MEASURE_DEFINE_MEASURENAME_KEY", Integer.valueOf("78")}, //N
	// Repeated Measures Main
	{"IDS_REPEATED_MEASURES_TITLE", "Medidas repetidas"},
	{"IDS_REPEATED_MEASURES_WITHIN_SUBVAR", "Vari\u00e1veis dentro de assuntos"},
	{"IDK_REPEATED_MEASURES_WITHIN_SUBVAR_KEY", Integer.valueOf("87")},
	{"IDS_REPEATED_MEASURES_BETWEEN_SUBFACT", "Fator(es) entre assuntos:"},
	{"IDK_REPEATED_MEASURES_BETWEEN_SUBFACT_KEY", Integer.valueOf("66")},
	{"IDS_REPEATED_MEASURES_COVARIATES", "Covari\u00e1veis:"},
	{"IDK_REPEATED_MEASURES_COVARIATES_KEY", Integer.valueOf("67")},
	// Repeated Measures Define
	{"IDS_REP_DEFINE_FACTOR", "fator1"},
	{"IDS_REP_DEFINE","Definir"},
	{"IDK_REP_DEFINE_KEY",Integer.valueOf("70")}, // F
	{"IDS_REP_RESET","Reconfigurar"},
	{"IDK_REP_RESET_KEY",Integer.valueOf("82")}, // R
	{"IDS_REP_CANCEL","Cancelar"},
	{"IDK_REP_CANCEL_KEY",Integer.valueOf("82")}, // R
	{"IDS_REP_HELP","Ajuda"},
	{"IDK_REP_HELP_KEY",Integer.valueOf("156")},

	// Repeated Measures Model
	{"ERR_REP_MEA_MODEL_NOT_SPECIFIED_MESSAGE", "Essa an\u00e1lise n\u00e3o pode ser executada at\u00e9 que um modelo tenha sido especificado."},
	{"IDS_REPEATED_MEASURES_MODEL_SPECIFY", "Especificar modelo"},
	{"IDS_REPEATED_MEASURES_MODEL_TITLE", "Medidas repetidas: modelo"},
	{"IDS_REPEATED_MEASURES_MODEL_FULL_FACTORIAL", "Fatorial completo"},
	{"IDK_REPEATED_MEASURES_MODEL_FULL_FACTORIAL_KEY", Integer.valueOf("70")}, //F
	{"IDS_REPEATED_MEASURES_MODEL_WIN_SUB", "Dentro de assuntos:"},
	{"IDK_REPEATED_MEASURES_MODEL_WIN_SUB_KEY", Integer.valueOf("87")}, //W
	{"IDS_REPEATED_MEASURES_MODEL_WIN_SUB_MOD", "Modelo dentro de assuntos:"},
	{"IDK_REPEATED_MEASURES_MODEL_WIN_SUB_MOD_KEY", Integer.valueOf("77")}, //M
	{"IDS_REPEATED_MEASURES_MODEL_BET_SUB", "Entre assuntos:"},
	{"IDK_REPEATED_MEASURES_MODEL_BET_SUB_KEY", Integer.valueOf("66")}, //B
	{"IDS_REPEATED_MEASURES_MODEL_BET_SUB_MOD", "Modelo entre assuntos:"},
	{"IDK_REPEATED_MEASURES_MODEL_BET_SUB_MOD_KEY", Integer.valueOf("68")}, //D
	{"IDS_REPEATED_MEASURES_MODEL_SUM_OF_SQUARES", "Soma dos quadrados:"},
	{"IDK_REPEATED_MEASURES_MODEL_SUM_OF_SQUARES_KEY", Integer.valueOf("81")}, //Q
	{"IDS_REPEATED_MEASURES_MODEL_INTERACTION", "Intera\u00e7\u00e3o"},
	{"IDS_REPEATED_MEASURES_MODEL_MAIN_EFFECTS", "Efeitos principais"},
	{"IDS_REPEATED_MEASURES_MODEL_2_WAY", "Todos de 2 fatores"},
	{"IDS_REPEATED_MEASURES_MODEL_3_WAY", "Todos de 3 fatores"},
	{"IDS_REPEATED_MEASURES_MODEL_4_WAY", "Todos de 4 fatores"},
	{"IDS_REPEATED_MEASURES_MODEL_5_WAY", "Todos de 5 fatores"},
	{"IDS_REPEATED_MEASURES_MODEL_COV", "Cov"},

	{"ERR_MODEL_MORE_THAN_TEN_ITEMS_WARNING", "\u00c9 poss\u00edvel selecionar um m\u00e1ximo de 10 itens para intera\u00e7\u00f5es de n vias."},
	{"ERR_MODEL_DUPLICATE_MSG", "Os termos no modelo devem ser exclusivos."},

	{"IDS_REPEATED_MEASURES_MODEL_TYPE_ITEMS", new String[] {"Tipo I", "Tipo II", "Tipo III", "Tipo IV"}},

	{"IDS_REPEATED_MEASURES_MODEL_BUILD", "Construir termo(s)"},
	{"ERR_COMMON_MODEL_ONLY_ONE_VAR_MSG", "\u00c9 poss\u00edvel copiar apenas uma vari\u00e1vel por vez."},
	{"ERR_COMMON_MODEL_FACTOR_UNIQUE_MSG", "Cada fator deve ser \u00fanico."},
	{"ERR_COMMON_MODEL_NO_NESTING_COVAR_MSG", "Um efeito n\u00e3o pode ser aninhado em uma covari\u00e1vel."},
	// Repeated Measure Contrasts
	{"IDS_REP_MEA_CONTRASTS_TITLE", "Medidas repetidas: contrastes"},

	// Plots sub-panel
	{"IDS_REP_MEA_PROFILEPLOTS_TITLE", "Medidas repetidas: gr\u00e1ficos de perfil"},
	{"IDS_REP_MEA_PLOT_FACTOR", "Fatores:"},
	{"IDK_REP_MEA_PLOT_FACTOR_KEY", Integer.valueOf("70")},
	{"IDS_REP_MEA_PLOT_HORIZONTAL_AXIS", "Eixo horizontal:"},
	{"IDK_REP_MEA_PLOT_HORIZONTAL_AXIS_KEY", Integer.valueOf("72")},
	{"IDS_REP_MEA_PLOT_SEPARATE_LINES", "Linhas separadas:"},
	{"IDK_REP_MEA_PLOT_SEPARATE_LINES_KEY", Integer.valueOf("83")},
	{"IDS_REP_MEA_PLOT_SEPARATE_PLOTS", "Gr\u00e1ficos separadas:"},
	{"IDK_REP_MEA_PLOT_SEPARATE_PLOTS_KEY", Integer.valueOf("80")},
	{"IDS_REP_MEA_PLOTS", "Gr\u00e1ficos:"},
	{"IDK_REP_MEA_PLOTS_KEY", Integer.valueOf("84")},
	{"IDS_REP_MEA_PLOT_ADD_BUTTON", "Incluir"},
	{"IDK_REP_MEA_PLOT_ADD_BUTTON_KEY", Integer.valueOf("65")},
	{"IDS_REP_MEA_PLOT_CHANGE", "Alterar"},
	{"IDK_REP_MEA_PLOT_CHANGE_KEY", Integer.valueOf("69")},
	{"IDS_REP_MEA_PLOT_REMOVE_BUTTON", "Remover"},
	{"IDK_REP_MEA_PLOT_REMOVE_BUTTON_KEY", Integer.valueOf("82")},
	{"ERR_REP_MEA_PLOT_MESSAGE", "\u00daltima opera\u00e7\u00e3o de Incluir ou Alterar n\u00e3o foi conclu\u00edda e ser\u00e1 descartada. Clique em Cancelar para retornar para o di\u00e1logo e concluir a opera\u00e7\u00e3o."},
	{"IDS_REP_MEA_PLOT_CHARTTYPE", "Tipo de gr\u00e1fico:"},
	{"IDS_REP_MEA_PLOT_LINECHART", "Gr\u00e1fico de linha"},
	{"IDK_REP_MEA_PLOT_LINECHART_KEY", Integer.valueOf("76")},
	{"IDS_REP_MEA_PLOT_BARCHART", "Gr\u00e1fico de barras"},
	{"IDK_REP_MEA_PLOT_BARCHART_KEY", Integer.valueOf("66")},
	{"IDS_REP_MEA_PLOT_ERRORBARS", "Barras de erros"},
	{"IDS_REP_MEA_PLOT_INCLUDE_ERROR", "Incluir barra de erros"},
	{"IDK_REP_MEA_PLOT_INCLUDE_ERROR_KEY", Integer.valueOf("73")},
	{"IDS_REP_MEA_PLOT_CONFI_INTERVAL", "Intervalo de confian\u00e7a ({0}%)"},
	{"IDS_REP_MEA_PLOT_CONFI_INTERVA_TOOLTIP", "O intervalo de confian\u00e7a \u00e9 baseado no n\u00edvel de signific\u00e2ncia configurado no di\u00e1logo Op\u00e7\u00f5es"},
	{"IDK_REP_MEA_PLOT_CONFI_INTERVAL_KEY", Integer.valueOf("79")},
	{"IDS_REP_MEA_PLOT_STAND_ERROR", "Erro padr\u00e3o"},
	{"IDK_REP_MEA_PLOT_STAND_ERROR_KEY", Integer.valueOf("78")},
	{"IDS_REP_MEA_PLOT_MULTIPLIER", "Multiplicador:"},
	{"IDK_REP_MEA_PLOT_MULTIPLIER_KEY", Integer.valueOf("77")},
	{"IDS_REP_MEA_PLOT_INCLUDE_REFLINE", "Incluir linha de refer\u00eancia para m\u00e9dia global"},
	{"IDK_REP_MEA_PLOT_INCLUDE_REFLINE_KEY", Integer.valueOf("71")},

	{"IDS_REP_MEA_PLOT_YAXIS_START0", "Eixo Y inicia em 0"},
	{"IDK_REP_MEA_PLOT_YAXIS_START0_KEY", Integer.valueOf("89")},

	{"IDS_REP_MEA_POST_HOC_TITLE", "Medidas repetidas: compara\u00e7\u00f5es m\u00faltiplas post hoc para m\u00e9dias observadas"},
	// Save sub-panel
	{"IDS_REP_MEA_SAVE_TITLE", "Medidas repetidas: salvar"},
	{"IDS_REP_MEA_SAVE_FILE_CHOOSER_TITLE", "Fatorial geral: salvar no arquivo"},
	{"IDS_REP_MEA_SAVE_FILE_FILTER_DESC", "SPSS Statistics (*.sav)"},
	{"IDS_REP_MEA_SAVE_SAVE_FILE_EXTENSION", ".sav"},
	// Options sub-panel
	{"IDS_REP_MEA_OPTIONS_TITLE", "Medidas repetidas: op\u00e7\u00f5es"},
	// EM Means
	{"IDS_REP_MEA_EMMEANS_TITLE", "Medidas repetidas: m\u00e9dias marginais estimadas"},
	{"IDS_REP_MEA_OPT_ESTIMATED_MARGINAL_MEANS", "M\u00e9dias marginais estimadas"},
	{"IDS_REP_MEA_OPT_FACTORS_AND_FACTOR_INTERACTIONS", "Fator(es) e intera\u00e7\u00f5es entre fatores:"},
	{"IDK_REP_MEA_OPT_FACTORS_AND_FACTOR_INTERACTIONS_KEY", Integer.valueOf("70")},
	{"IDS_REP_MEA_OPT_DISPLAY_MEANS_FOR", "Exibir m\u00e9dias para:"},
	{"IDK_REP_MEA_OPT_DISPLAY_MEANS_FOR_KEY", Integer.valueOf("77")},
	{"IDS_REP_MEA_OPT_COMPARE_MAIN_EFFECTS", "Comparar efeitos principais"},
	{"IDK_REP_MEA_OPT_COMPARE_MAIN_EFFECTS_KEY", Integer.valueOf("79")},
	{"IDS_REP_MEA_OPT_CONFIDENCE_INTERVAL_ADJUSTMENT", "Ajustamento do intervalo de confian\u00e7a:"},
	{"IDK_REP_MEA_OPT_CONFIDENCE_INTERVAL_ADJUSTMENT_KEY", Integer.valueOf("78")},
	{"IDS_REP_MEA_OPT_CONFIDENCE_COMBO_ITEMS", new String[] {"DMS (nenhum)", "Bonferroni", "Sidak"}},
	// Sub Dialog
	{"IDS_REP_MEA_OPT_DISPLAY", "Exibir"},
	{"IDS_REP_MEA_OPT_DISCRIPTIVE_STATITICS", "Estat\u00edstica descritiva"},
	{"IDK_REP_MEA_OPT_DISCRIPTIVE_STATITICS_KEY", Integer.valueOf("83")},
	{"IDS_REP_MEA_OPT_ESTIMATE_OF_EFFECT_SIZE", "Estimativas de tamanho de efeito"},
	{"IDK_REP_MEA_OPT_ESTIMATE_OF_EFFECT_SIZE_KEY", Integer.valueOf("69")},
	{"IDS_REP_MEA_OPT_OBSERVED_POWER", "Pot\u00eancia observada"},
	{"IDK_REP_MEA_OPT_OBSERVED_POWER_KEY", Integer.valueOf("66")},
	{"IDS_REP_MEA_OPT_PARAMETER_ESTIMATES", "Estimativas dos par\u00e2metros"},
	{"IDK_REP_MEA_OPT_PARAMETER_ESTIMATES_KEY", Integer.valueOf("84")},
	{"IDS_REP_MEA_OPT_CONTRACT_COEFFICIENT_MATRIX", "Matriz de coeficiente de contraste"},
	{"IDK_REP_MEA_OPT_CONTRACT_COEFFICIENT_MATRIX_KEY", Integer.valueOf("79")},
	{"IDS_REP_MEA_OPT_SSCP_MAT", "Matrizes SSCP"},
	{"IDK_REP_MEA_OPT_SSCP_MAT_KEY", Integer.valueOf("83")},
	{"IDS_REP_MEA_OPT_RES_SSCP_MAT", "Matriz SSCP de res\u00edduos"},
	{"IDK_REP_MEA_OPT_RES_SSCP_MAT_KEY", Integer.valueOf("67")},
	{"IDS_REP_MEA_OPT_TRAN_MAT", "Matriz de transforma\u00e7\u00e3o"},
	{"IDK_REP_MEA_OPT_TRAN_MAT_KEY", Integer.valueOf("65")},
	{"IDS_REP_MEA_OPT_HOMOGENEITY_TESTS", "Testes de homogeneidade"},
	{"IDK_REP_MEA_OPT_HOMOGENEITY_TESTS_KEY", Integer.valueOf("72")},
	{"IDS_REP_MEA_OPT_SPREAD_VS_LEVEL_PLOT", "Dispers\u00e3o vs. gr\u00e1ficos de n\u00edvel"},
	{"IDK_REP_MEA_OPT_SPREAD_VS_LEVEL_PLOT_KEY", Integer.valueOf("80")},
	{"IDS_REP_MEA_OPT_RESIDUAL_PLOT", "Gr\u00e1fico de res\u00edduos"},
	{"IDK_REP_MEA_OPT_RESIDUAL_PLOT_KEY", Integer.valueOf("82")},
	{"IDS_REP_MEA_OPT_LACK_OF_FIT", "Teste de falta de ajuste"},
	{"IDK_REP_MEA_OPT_LACK_OF_FIT_KEY", Integer.valueOf("76")},
	{"IDS_REP_MEA_OPT_GENERAL_ESTIMABLE_FUNCTION", "Fun\u00e7\u00e3o estim\u00e1vel geral"},
	{"IDK_REP_MEA_OPT_GENERAL_ESTIMABLE_FUNCTION_KEY", Integer.valueOf("71")},
	{"IDS_REP_MEA_OPT_SIGNIFICANCE_LEVEL_EDIT_LABEL", "N\u00edvel de signific\u00e2ncia:"},
	{"IDK_REP_MEA_OPT_SIGNIFICANCE_LEVEL_EDIT_LABEL_KEY", Integer.valueOf("86")},
	{"IDS_REP_MEA_OPT_CONFIDENCE_INTERVAL", "Os intervalos de confian\u00e7a s\u00e3o "},
	{"IDS_REP_MEA_OPT_OPTIONS_OVERALL", "(GERAL)"},
	{"IDS_REP_MEA_OPT_CONFIDENCE_INTERVAL_PERCENT_SIGN", "%"},

	{"IDK_RESET_KEY",Integer.valueOf("82")}, // R
	{"IDK_HELP_KEY",Integer.valueOf("156")},

	// END REPEATED MEASURES RESOURCES

	// START VARIANCE COMPONENTS RESOURCES
	{"IDS_GLM_VC", "Componentes de vari\u00e2ncia"},
	{"IDS_GLM_VC_SRCLIST_LABEL", ""},
	{"IDK_GLM_VC_SRCLIST_LABEL_KEY", Integer.valueOf("35")}, // '#'
	{"IDS_GLM_VC_DEPENDENT_LABEL", "Vari\u00e1vel dependente:"},
	{"IDK_GLM_VC_DEPENDENT_LABEL_KEY", Integer.valueOf("68")},
	{"IDS_GLM_VC_FIXED_FAC_LABEL", "Fator(es) fixo(s):"},
	{"IDK_GLM_VC_FIXED_FAC_LABEL_KEY", Integer.valueOf("70")},
	{"IDS_GLM_VC_RANDOM_FAC_LABEL", "Fator(es) aleat\u00f3rio(s):"},
	{"IDK_GLM_VC_RANDOM_FAC_LABEL_KEY", Integer.valueOf("65")},
	{"IDS_GLM_VC_COVARIATE_LABEL", "Covari\u00e1vel(is):"},
	{"IDK_GLM_VC_COVARIATE_LABEL_KEY", Integer.valueOf("67")},
	{"IDS_GLM_VC_WLS_WEIGHT_LABEL", "Pondera\u00e7\u00e3o WLS:"},
	{"IDK_GLM_VC_WLS_WEIGHT_LABEL_KEY", Integer.valueOf("87")},
	{"ERR_GLM_VC_FACTORS_NOT_USED_WARNING", "Os seguintes fatores n\u00e3o s\u00e3o usados no modelo: %s"},
	// Variance Components Save sub-dialog
	{"IDS_GLM_VC_SAVE", "Componentes de vari\u00e2ncia: salvar"},
	{"IDS_GLM_VC_SAVE_EST_CHECK", "Estimativas de componente de vari\u00e2ncia"},
	{"IDK_GLM_VC_SAVE_EST_CHECK_KEY", Integer.valueOf("69")}, // E
	{"IDS_GLM_VC_SAVE_COMP_COV_CHECK", "Covaria\u00e7\u00e3o de componente"},
	{"IDK_GLM_VC_SAVE_COMP_COV_CHECK_KEY", Integer.valueOf("67")}, // C
	{"IDS_GLM_VC_SAVE_COV_MAT_RADIO", "Matriz de covari\u00e2ncias"},
	{"IDK_GLM_VC_SAVE_COV_MAT_RADIO_KEY", Integer.valueOf("86")}, // V
	{"IDS_GLM_VC_SAVE_COR_MAT_RADIO", "Matriz de correla\u00e7\u00f5es"},
	{"IDK_GLM_VC_SAVE_COR_MAT_RADIO_KEY", Integer.valueOf("79")}, // O
	// "Destination for Created Values"
	{"IDS_GLM_VC_SAVE_DEST_FOR_VAL_LABEL", "Destino para valores criados"},
	{"IDS_GLM_VC_SAVE_CREATE_NEW_DATASET_RADIO", "Criar novo conjunto de dados"},
	{"IDK_GLM_VC_SAVE_CREATE_NEW_DATASET_RADIO_KEY", Integer.valueOf("82")}, // R
	{"IDS_GLM_VC_SAVE_DATASET_NAME", "Nome do conjunto de dados:"},
	{"IDK_GLM_VC_SAVE_DATASET_NAME_KEY", Integer.valueOf("68")}, // D
	{"IDS_GLM_VC_SAVE_WRITE_NEW_DATA_FILE_RADIO", "Gravar um novo arquivo de dados"},
	{"IDK_GLM_VC_SAVE_WRITE_NEW_DATA_FILE_RADIO_KEY", Integer.valueOf("87")}, // W
	{"IDS_GLM_VC_SAVE_FILE_BUTTON", "Arquivo..."},
	{"IDK_GLM_VC_SAVE_FILE_BUTTON_KEY", Integer.valueOf("70")}, // F

	// File chooser dialog
	{"IDS_GLM_VC_SAVE_FILE_CHOOSER_TITLE", "Componentes de vari\u00e2ncia: salvar no arquivo"},
	{"IDS_GLM_VC_SAVE_FILE_FILTER_DESC", "SPSS Statistics (*.sav)"},
	{"IDS_GLM_VC_SAVE_FILE_EXTENSION", ".sav"},

	{"IDS_GLM_VC_OPTIONS", "Componentes de vari\u00e2ncia: op\u00e7\u00f5es"},
	{"IDS_GLM_VC_OPTIONS_METHOD_PANEL", "M\u00e9todo"},
	{"IDS_GLM_VC_OPTIONS_MINQUE_RADIO", "MINQUE"},
	{"IDK_GLM_VC_OPTIONS_MINQUE_RADIO_KEY", Integer.valueOf("77")}, // M
	{"IDS_GLM_VC_OPTIONS_ANOVA_RADIO", "ANOVA"},
	{"IDK_GLM_VC_OPTIONS_ANOVA_RADIO_KEY", Integer.valueOf("65")}, // A
	{"IDS_GLM_VC_OPTIONS_MAX_LIKELIHOOD_RADIO", "M\u00e1xima verossimilhan\u00e7a"},
	{"IDK_GLM_VC_OPTIONS_MAX_LIKELIHOOD_RADIO_KEY", Integer.valueOf("75")}, // K
	{"IDS_GLM_VC_OPTIONS_RES_MAX_LIKELIHOOD_RADIO", "M\u00e1xima verossimilhan\u00e7a restrita"},
	{"IDK_GLM_VC_OPTIONS_RES_MAX_LIKELIHOOD_RADIO_KEY", Integer.valueOf("82")}, // R
	{"IDS_GLM_VC_OPTIONS_RAND_EFF_PRIOR_PANEL", "Principais de efeito aleat\u00f3rio"},
	{"IDS_GLM_VC_OPTIONS_UNIFORM_RADIO", "Uniforme"},
	{"IDK_GLM_VC_OPTIONS_UNIFORM_RADIO_KEY", Integer.valueOf("85")}, // U
	{"IDS_GLM_VC_OPTIONS_ZERO_RADIO", "Zero"},
	{"IDK_GLM_VC_OPTIONS_ZERO_RADIO_KEY", Integer.valueOf("90")}, // Z
	{"IDS_GLM_VC_OPTIONS_SUM_OF_SQUARES_PANEL", "Soma de quadrados"},
	{"IDS_GLM_VC_OPTIONS_TYPE_I_RADIO", "Tipo I"},
	{"IDK_GLM_VC_OPTIONS_TYPE_I_RADIO_KEY", Integer.valueOf("84")}, // T
	{"IDS_GLM_VC_OPTIONS_TYPE_III_RADIO", "Tipo III"},
	{"IDK_GLM_VC_OPTIONS_TYPE_III_RADIO_KEY", Integer.valueOf("69")}, // E
	{"IDS_GLM_VC_OPTIONS_CRITERIA_PANEL", "Crit\u00e9rios"},
	{"IDS_GLM_VC_OPTIONS_CONVERGENCE_LABEL", "Converg\u00eancia:"},
	{"IDK_GLM_VC_OPTIONS_CONVERGENCE_LABEL_KEY", Integer.valueOf("86")}, // V
	{"IDS_GLM_VC_OPTIONS_MAX_ITERATIONS_LABEL", "M\u00e1ximo de itera\u00e7\u00f5es:"},
	{"IDK_GLM_VC_OPTIONS_MAX_ITERATIONS_LABEL_KEY", Integer.valueOf("88")}, // X
	{"IDS_GLM_VC_OPTIONS_CONV+1", "1E-6"},
	{"IDS_GLM_VC_OPTIONS_CONV+2", "1E-7"},
	{"IDS_GLM_VC_OPTIONS_CONV+3", "1E-8"},
	{"IDS_GLM_VC_OPTIONS_CONV+4", "1E-9"},
	{"IDS_GLM_VC_OPTIONS_CONV+5", "1E-10"},
	{"IDS_GLM_VC_OPTIONS_DISPLAY_PANEL", "Exibir"},
	{"IDS_GLM_VC_OPTIONS_SUM_OF_SQ_CHECK", "Somas de quadrados"},
	{"IDK_GLM_VC_OPTIONS_SUM_OF_SQ_CHECK_KEY", Integer.valueOf("83")}, // S
	{"IDS_GLM_VC_OPTIONS_EXPECTED_MEAN_SQ_CHECK", "Quadrados m\u00e9dios esperados"},
	{"IDK_GLM_VC_OPTIONS_EXPECTED_MEAN_SQ_CHECK_KEY", Integer.valueOf("67")}, // C
	{"IDS_GLM_VC_OPTIONS_ITERATION_HISTORY_CHECK", "Hist\u00f3rico de itera\u00e7\u00e3o"},
	{"IDK_GLM_VC_OPTIONS_ITERATION_HISTORY_CHECK_KEY", Integer.valueOf("73")}, // I
	{"IDS_GLM_VC_OPTIONS_IN_STEPS_OF_LABEL", "Nas etapas de:"},
	{"IDK_GLM_VC_OPTIONS_IN_STEPS_OF_LABEL_KEY", Integer.valueOf("80")}, // P
	{"ERR_GLM_VC_OPTIONS_TEXT_OUT_OF_RANGE_WARNING", "Um valor na caixa de texto est\u00e1 fora da amplitude."},

	// "Divider" dialog for Variance Components
	{"IDS_GLM_VC_MODEL", "Componentes de vari\u00e2ncia: modelo"},

	// END VARIANCE COMPONENTS RESOURCES

	// START LOG-LINEAR MODEL SELECTION
	{"IDS_LOGLINEAR_MODELSELECTION", "An\u00e1lise de log linear de sele\u00e7\u00e3o do modelo"},
	{"IDS_LOGLINEAR_MODELSELECTION_SOURCE_LIST_LABEL", ""},
	{"IDK_LOGLINEAR_MODELSELECTION_SOURCE_LIST_LABEL _KEY", Integer.valueOf("35")}, // '#'
	{"IDS_LOGLINEAR_MODEL_FACTORS", "Fator(es): "},
	{"IDK_LOGLINEAR_MODEL_FACTORS_KEY", Integer.valueOf("70")}, // Alt-F
	{"IDS_DEFINE_RANGE_BUTTON", "Definir Amplitude..."},
	{"IDK_DEFINE_RANGE_BUTTON_KEY", Integer.valueOf("69")}, // Alt-E
	{"IDS_NUMBER_OF_CELLS", "N\u00famero de c\u00e9lulas: "},
	{"IDS_CELL_WEIGHTS", "Pondera\u00e7\u00f5es de C\u00e9lula: "},
	{"IDK_CELL_WEIGHTS_KEY", Integer.valueOf("87")}, // Alt-W
	{"IDS_MODEL_BUILDING", "Constru\u00e7\u00e3o de modelo"},
	{"IDS_USE_BACKWARD", "Usar elimina\u00e7\u00e3o backward: "},
	{"IDK_USE_BACKWARD_KEY", Integer.valueOf("85")}, // Alt-U
	{"IDS_ENTER_SINGLE_STEP", "Insira em uma \u00fanica etapa"},
	{"IDK_ENTER_SINGLE_STEP_KEY", Integer.valueOf("78")}, // Alt-N
	{"IDS_MAXIMUM_STEPS", "M\u00e1ximo de etapas: "},
	{"IDK_MAXIMUM_STEPS_KEY", Integer.valueOf("65")}, // Alt-A
	{"IDS_PROBABILITY_REMOVAL", "Probabilidade para remo\u00e7\u00e3o: "},
	{"IDK_PROBABILITY_REMOVAL_KEY", Integer.valueOf("80")}, // Alt-P

	// LOGLINEAR MODEL SELECTION DEFINE RANGE DIALOG
	{"IDS_DEFINE_RANGE", "An\u00e1lise de log linear: definir intervalo"},
	// Log Linear Analysis Model Generation Dialog
	{"IDS_LOGLINEAR_ANALYSIS_MODEL", "An\u00e1lise de log linear: modelo"},
	{"IDS_LOG_MODEL_FACTORS", "Fatores"},
	{"IDK_LOG_MODEL_FACTORS_KEY", Integer.valueOf("70")}, // Alt-F
	{"IDS_LOG_MODEL_TERMS", "Classe Geradora"},
	{"IDS_LOG_BUILD_TERMS", "Construir termo(s)"},
	{"IDS_MODEL_SPECIFY", "Especificar modelo"},
	{"IDS_MODEL_SATURATED", "Saturado"},
	{"IDK_MODEL_SATURATED_KEY", Integer.valueOf("83")}, // Alt-S
	{"IDS_MODEL_CUSTOM", "Customizado"},
	{"IDK_MODEL_CUSTOM_KEY", Integer.valueOf("67")}, // Alt-C
	{"IDS_MODEL_FACTORS", "Fatores e Covari\u00e1veis"},
	{"IDK_MODEL_FACTORS_KEY", Integer.valueOf("70")}, // Alt-F
	{"IDS_MODEL_BUILD", "Construir termo(s)"},
	{"IDS_MODEL_INTERACTION", "Intera\u00e7\u00e3o"},
	{"IDS_MODEL_MAIN_EFFECTS", "Efeitos principais"},
	{"IDS_MODEL_TERMS", "Termos no modelo:"},
	{"IDK_MODEL_TERMS_KEY", Integer.valueOf("84")},
	{"IDS_MODEL_2_WAY", "Todos de 2 fatores"},
	{"IDS_MODEL_3_WAY", "Todos de 3 fatores"},
	{"IDS_MODEL_4_WAY", "Todos de 4 fatores"},
	{"IDS_MODEL_5_WAY", "Todos de 5 fatores"},
	{"IDS_MODEL_COV", "Cov"},

	{"ERR_MODEL_DUPLICATE_MSG1","Os termos no modelo devem ser exclusivos."},   // error message dialog

    {"ERR_MODEL_DUPLICATE_MSG2","Apenas termos exclusivos ser\u00e3o adicionados ao modelo."},   // remove all selected message

    {"IDS_MODEL_WARN_TITLE","Advert\u00eancia"},   // warning dialog

	{"IDS_COMPLEX_SAMPLES_COMMON_MODEL_BUILD_NESTED_LABEL", "Criar termo aninhado"},
	// END LOG-LINEAR MODEL SELECTION

	{"IDS_LOGLINEAR_MODEL_OPTIONS", "An\u00e1lise de log linear: op\u00e7\u00f5es"},
	{"IDS_OPTION_DISPLAY", "Exibir"},
	{"IDS_DISPLAY_FREQ_CHBOX", "Frequ\u00eancias"},
	{"IDK_DISPLAY_FREQ_CHBOX_KEY", Integer.valueOf("70")},
	{"IDS_DISPLAY_RESIDUALS_CHBOX", "Residuais"},
	{"IDK_DISPLAY_RESIDUALS_CHBOX_KEY", Integer.valueOf("82")},
	{"IDS_PLOT", "Gr\u00e1fico"},
	{"IDS_PLOT_RESIDUALS_CHBOX", "Residuais"},
	{"IDK_PLOT_RESIDUALS_CHBOX_KEY", Integer.valueOf("83")},
	{"IDS_PLOT_NORMAL_PROB_CHBOX", "Probabilidade normal"},
	{"IDK_PLOT_NORMAL_PROB_CHBOX_KEY", Integer.valueOf("78")},
	{"IDS_DISPLAY_SATURATED_MODEL", "Exibi\u00e7\u00e3o para modelo saturado"},
	{"IDS_DISPLAY_SATURATED_MODEL_PARA_CHBOX", "Estimativas dos par\u00e2metros"},
	{"IDK_DISPLAY_SATURATED_MODEL_PARA_CHBOX_KEY", Integer.valueOf("80")}, // P
	{"IDS_DISPLAY_SATURATED_MODEL_ASSO_CHBOX", "Tabela de associa\u00e7\u00e3o"},
	{"IDK_DISPLAY_SATURATED_MODEL_ASSO_CHBOX_KEY", Integer.valueOf("65")},

	{"IDS_MODEL_CRITERIA", "Crit\u00e9rios de modelo"},
	{"IDS_MODEL_CRITERIA_MAX_ITERATIONS", "M\u00e1ximo de itera\u00e7\u00f5es: "},
	{"IDK_MODEL_CRITERIA_MAX_ITERATIONS_KEY", Integer.valueOf("77")},
	{"IDS_MODEL_CRITERIA_CONVERGENCE", "Converg\u00eancia: "},
	{"IDK_MODEL_CRITERIA_CONVERGENCE_KEY", Integer.valueOf("67")},
	{"IDS_MODEL_CRITERIA_DELTA", "Delta: "},
	{"IDK_MODEL_CRITERIA_DELTA_KEY", Integer.valueOf("68")},
	{"IDS_MODEL_CONVERGENCE_DEFAUT", "Padr\u00e3o"},
	{"IDS_ANALYZE_LOGLINEAR_LOGIT_TITLE","An\u00e1lise Log-Linear Logit"},
	{"IDS_LOGIT_MODEL_SATURATED","Saturado"},
	{"IDK_LOGIT_MODEL_SATURATED_KEY",Integer.valueOf("83")}, // S
	{"IDS_LOGIT_DEPEND_LABEL","Dependente:"},
	{"IDK_LOGIT_DEPEND_LABEL_KEY",Integer.valueOf("68")},  // D
	{"IDS_LOGIT_FACTOR_LABEL","Fator(es):"},
	{"IDK_LOGIT_FACTOR_LABEL_KEY",Integer.valueOf("70")}, // F
	{"IDS_MOD_INCLUDE_CHECK","Incluir constante para dependente"},
	{"IDK_MOD_INCLUDE_CHECK_KEY",Integer.valueOf("73")}, // I
	{"IDS_LOGIT_COVARIATE_LABEL","Covari\u00e1vel(is) da c\u00e9lula:"},
	{"IDK_LOGIT_COVARIATE_LABEL_KEY",Integer.valueOf("67")}, // C
	{"IDS_LOGIT_STRUCTURE_LABEL","Estrutura da c\u00e9lula:"},
	{"IDK_LOGIT_STRUCTURE_LABEL_KEY",Integer.valueOf("84")}, // T
	{"IDS_LOGIT_CONTRAST_LABEL","Vari\u00e1vel(is) de contraste:"},
	{"IDK_LOGIT_CONTRAST_LABEL_KEY",Integer.valueOf("86")}, // V
	{"ERR_LOGIT_COVARIATE_WARNING","Covari\u00e1veis n\u00e3o podem ser estimadas para um modelo saturado. Especifique um modelo customizado ou remova a covari\u00e1vel."},
	{"ERR_LOGIT_DEPEND_FACTOR_WARNING","O n\u00famero total de vari\u00e1veis dependentes e de fator deve ser inferior ou igual a 10."},
	{"ERR_LOGIT_MODEL_NOT_INCLUDED_ERROR","Os seguintes fatores n\u00e3o s\u00e3o usados no modelo: %s"},
	{"IDS_LOGIT_SOURCE_LABEL",""}, // Source list container
	{"IDK_LOGIT_SOURCE_LABEL_KEY",Integer.valueOf("35")},
	{"ERR_LOGIT_MODEL_NOT_SPECIFIED_WARNING","Essa an\u00e1lise n\u00e3o pode ser executada at\u00e9 que um modelo tenha sido especificado."},
	{"IDS_LOGIT_SAVE_TITLE","An\u00e1lise Log-Linear Logit: salvar"},
	{"IDS_SAVE_RESIDUALS","Residuais"},
	{"IDK_SAVE_RESIDUALS_KEY",Integer.valueOf("82")},
	{"IDS_SAVE_STANDARD_RESIDUALS","Residuais padronizados"},
	{"IDK_SAVE_STANDARD_RESIDUALS_KEY",Integer.valueOf("83")},
	{"IDS_SAVE_ADJUSTED_RESIDUALS","Residuais ajustados"},
	{"IDK_SAVE_ADJUSTED_RESIDUALS_KEY",Integer.valueOf("65")},
	{"IDS_SAVE_DEVIANCE_RESIDUALS","Res\u00edduos de desvio"},
	{"IDK_SAVE_DEVIANCE_RESIDUALS_KEY",Integer.valueOf("68")},
	{"IDS_SAVE_PREDICTED_RESIDUALS","Valores preditos"},
	{"IDK_SAVE_PREDICTED_RESIDUALS_KEY",Integer.valueOf("80")},
	{"IDS_LOGLINEAR_LOGIT_MODEL_TITLE","An\u00e1lise Log-Linear Logit: modelo"},

	// General Loglinear Model Dialog

	{"IDS_MODEL_SATURAT","Saturado"},
	{"IDS_MODEL_SPECIFY","Especificar modelo"},
	{"IDS_MODEL_SATURATED","Saturado"},
	{"IDK_MODEL_SATURATED_KEY",Integer.valueOf("83")},
	{"IDS_MODEL_CUSTOM","Construir termos"},
	{"IDK_MODEL_CUSTOM_KEY",Integer.valueOf("66")}, // B
	{"IDS_MODEL_BUILD_CUSTOM_TERM","Construir termos customizados"},
	{"IDK_MODEL_BUILD_CUSTOM_TERM_KEY",Integer.valueOf("67")}, // C
	{"IDS_MODEL_FACTORS","Fatores e covari\u00e1veis:"},
	{"IDK_MODEL_FACTORS_KEY",Integer.valueOf("70")}, // F

	{"IDS_MODEL_BUILD","Construir termo(s)"},
	{"IDS_MODEL_INTERACTION","Intera\u00e7\u00e3o"},
	{"IDS_MODEL_MAIN_EFFECTS","Efeitos principais"},
	{"IDS_MODEL_TERMS","Termos no modelo:"},
	{"IDK_MODEL_TERMS_KEY",Integer.valueOf("84")},
	{"IDS_MODEL_2_WAY","Todos de 2 fatores"},
	{"IDS_MODEL_3_WAY","Todos de 3 fatores"},
	{"IDS_MODEL_4_WAY","Todos de 4 fatores"},
	{"IDS_MODEL_5_WAY","Todos de 5 fatores"},
	{"IDS_MODEL_COV","Cov"},

	{"IDS_MODEL_CUSTOM_TERM_BY_BUTTON","Por *"},
	{"IDK_MODEL_CUSTOM_TERM_BY_BUTTON_KEY",Integer.valueOf("89")},
	{"IDS_MODEL_CUSTOM_TERM_WITHIN_BUTTON","(Dentre)"},
	{"IDK_MODEL_CUSTOM_TERM_WITHIN_BUTTON_KEY",Integer.valueOf("87")},
	{"IDS_MODEL_CUSTOM_TERM_CLEAR_BUTTON","Eliminar termo"},
	{"IDK_MODEL_CUSTOM_TERM_CLEAR_BUTTON_KEY",Integer.valueOf("67")},
	{"IDS_MODEL_CUSTOM_TERM_ADD_BUTTON","Incluir"},
	{"IDK_MODEL_CUSTOM_TERM_ADD_BUTTON_KEY",Integer.valueOf("65")},
	{"IDS_MODEL_CUSTOM_TERM_REMOVE_BUTTON","Remover"},
	{"IDK_MODEL_CUSTOM_TERM_REMOVE_BUTTON_KEY",Integer.valueOf("82")},
	{"IDS_BUILD_TERM","Construir termo:"},

	// General Loglinear Options Dialog

	{"IDS_OPTION_TITLE","An\u00e1lise Log-Linear Logit: op\u00e7\u00f5es"},
	{"IDS_OPT_FREQ_CHECK","Frequ\u00eancias"},
	{"IDK_OPT_FREQ_CHECK_KEY",Integer.valueOf("70")}, // F
	{"IDS_OPT_RESIDU_CHECK","Residuais"},
	{"IDK_OPT_RESIDU_CHECK_KEY",Integer.valueOf("82")}, // R
	{"IDS_OPT_MATRIX_CHECK","Matriz de design"},
	{"IDK_OPT_MATRIX_CHECK_KEY",Integer.valueOf("71")}, // G
	{"IDS_OPT_ESTIMAT_CHECK","Estimativas"},
	{"IDK_OPT_ESTIMAT_CHECK_KEY",Integer.valueOf("69")}, // E
	{"IDS_OPT_ITERATE_CHECK","Hist\u00f3rico de itera\u00e7\u00e3o"},
	{"IDK_OPT_ITERATE_CHECK_KEY",Integer.valueOf("72")}, // H
	{"IDS_OPT_ADJUST_CHECK","Residuais ajustados"},
	{"IDK_OPT_ADJUST_CHECK_KEY",Integer.valueOf("83")}, // S
	{"IDS_OPT_NORM_ADJUST","Probabilidade normal para ajustados"},
	{"IDK_OPT_NORM_ADJUST_KEY",Integer.valueOf("78")}, // N
	{"IDS_OPT_DEVIANCE_CHECK","Res\u00edduos de deviance"},
	{"IDK_OPT_DEVIANCE_CHECK_KEY",Integer.valueOf("68")}, // D
	{"IDS_OPT_NORM_DEVIANCE","Probabilidade normal para desvio"},
	{"IDK_OPT_NORM_DEVIANCE_KEY",Integer.valueOf("80")}, // P
	{"IDS_OPT_DISPLAY_TITLE","Exibir"},
	{"IDS_OPT_PLOT_TITLE","Gr\u00e1fico"},
	{"IDS_OPT_CONFI_INTER_LABEL","Intervalo de confian\u00e7a:"},
	{"IDK_OPT_CONFI_INTER_LABEL_KEY",Integer.valueOf("73")}, // I
	{"IDS_OPT_PERCENT_LABEL","%"},
	{"IDS_OPT_CRITERIA_TITLE","Crit\u00e9rios"},
	{"IDS_OPT_MAX_ITER_LABEL","M\u00e1ximo de itera\u00e7\u00f5es:"},
	{"IDK_OPT_MAX_ITER_LABEL_KEY",Integer.valueOf("77")}, // M
	{"IDS_OPT_CONVERG_LABEL","Converg\u00eancia:"},
	{"IDK_OPT_CONVERG_LABEL_KEY",Integer.valueOf("67")}, // C
	{"IDS_OPT_DELTA_LABEL","Delta:"},
	{"IDK_OPT_DELTA_LABEL_KEY",Integer.valueOf("84")}, // T

	// START GENERAL LOG-LINEAR ANALYSIS RESOURCES
	{"IDS_LOGLINEAR_GENERAL","An\u00e1lise de log linear geral"},
	{"IDS_LOGLINEAR_GENERAL_SRCLIST_LABEL",""},  // Source list container
	{"IDK_LOGLINEAR_GENERAL_SRCLIST_LABEL_KEY",Integer.valueOf("35")},  // #
	{"IDS_LOGLINEAR_FACTOR","Fator(es):"},
	{"IDK_LOGLINEAR_FACTOR_KEY",Integer.valueOf("70")},  // F
	{"IDS_LOGLINEAR_COV","Covari\u00e1vel(is) da c\u00e9lula:"},
	{"IDK_LOGLINEAR_COV_KEY",Integer.valueOf("67")}, // C
	{"IDS_LOGLINEAR_STRUCTURE","Estrutura da c\u00e9lula:"},
	{"IDK_LOGLINEAR_STRUCTURE_KEY",Integer.valueOf("84")}, // T

	{"IDS_LOGLINEAR_VAR","Vari\u00e1vel(is) de contraste:"},
	{"IDK_LOGLINEAR_VAR_KEY",Integer.valueOf("86")}, // V
	{"IDS_LOGLINEAR_DISTRIB","Distribui\u00e7\u00e3o de Contagens de C\u00e9lula"},
	{"IDS_LOGLINEAR_POISSON","Poisson"},
	{"IDK_LOGLINEAR_POISSON_KEY",Integer.valueOf("73")}, // I
	{"IDS_LOGLINEAR_MULT","Multinomial"},
	{"IDK_LOGLINEAR_MULT_KEY",Integer.valueOf("78")}, // N

	{"ERR_LOGLINEAR_GENERAL_MODEL_NOT_SPECIFIED_WARNING","Essa an\u00e1lise n\u00e3o pode ser executada at\u00e9 que um modelo tenha sido especificado."},

	{"ERR_LOGLINEAR_GENERAL_TERM_WITH_MORE_THAN_ONE_COVARIATE_WARNING","Um termo envolvendo mais de uma covari\u00e1vel n\u00e3o pode ser especificado."},

	{"ERR_LOGLINEAR_GENERAL_CREATE_TERMS_ALLOWED_WARNING","Termos envolvendo mais de uma covari\u00e1vel n\u00e3o podem ser especificados. OK para criar apenas os termos que s\u00e3o permitidos?"},

	{"IDS_LOGLINEAR_GENERAL_SAVE","An\u00e1lise de log linear geral: salvar"},
	{"IDS_LOGLINEAR_SAVE_RESIDUALS","Residuais"},
	{"IDK_LOGLINEAR_SAVE_RESIDUALS_KEY",Integer.valueOf("82")},  // R
	{"IDS_LOGLINEAR_SAVE_STANDARD","Residuais padronizados"},
	{"IDK_LOGLINEAR_SAVE_STANDARD_KEY",Integer.valueOf("83")},  // S
	{"IDS_LOGLINEAR_SAVE_ADJUSTED","Residuais ajustados"},
	{"IDK_LOGLINEAR_SAVE_ADJUSTED_KEY",Integer.valueOf("65")}, // A
	{"IDS_LOGLINEAR_SAVE_DEVIANCE","Res\u00edduos de deviance"},
	{"IDK_LOGLINEAR_SAVE_DEVIANCE_KEY",Integer.valueOf("68")}, // D
	{"IDS_LOGLINEAR_SAVE_PREDICTED","Valores preditos"},
	{"IDK_LOGLINEAR_SAVE_PREDICTED_KEY",Integer.valueOf("80")},  // P

	{"IDS_LOGLINEAR_GENERAL_MODEL","An\u00e1lise de log linear geral: modelo"},

	{"IDS_LOGLINEAR_GENERAL_OPTIONS","An\u00e1lise de log linear geral: op\u00f5es"},
	// Main panel
	{"IDS_LOGLINEAR_OPTIONS_DISPLAY","Exibir"},
	{"IDS_LOGLINEAR_OPTIONS_FREQUEMCIES","Frequ\u00eancias"},
	{"IDK_LOGLINEAR_OPTIONS_FREQUEMCIES_KEY",Integer.valueOf("70")}, // F
	{"IDS_LOGLINEAR_OPTIONS_RESIDUALS","Residuais"},
	{"IDK_LOGLINEAR_OPTIONS_RESIDUALS_KEY",Integer.valueOf("82")}, // R
	{"IDS_LOGLINEAR_OPTIONS_DESIGN","Matriz de design"},
	{"IDK_LOGLINEAR_OPTIONS_DESIGN_KEY",Integer.valueOf("71")}, // G
	{"IDS_LOGLINEAR_OPTIONS_ESTIMATES","Estimativas"},
	{"IDK_LOGLINEAR_OPTIONS_ESTIMATES_KEY",Integer.valueOf("69")},  // E
	{"IDS_LOGLINEAR_OPTIONS_ITERATION","Hist\u00f3rico de itera\u00e7\u00e3o"},
	{"IDK_LOGLINEAR_OPTIONS_ITERATION_KEY",Integer.valueOf("72")}, // H
	{"IDS_LOGLINEAR_OPTIONS_PLOT","Gr\u00e1fico"},
	// second pane
	{"IDS_LOGLINEAR_OPTIONS_ADJUSTED","Residuais ajustados"},
	{"IDK_LOGLINEAR_OPTIONS_ADJUSTED_KEY",Integer.valueOf("83")}, // S
	{"IDS_LOGLINEAR_OPTIONS_NORMAL_ADJUSTED","Probabilidade normal para ajustados"},
	{"IDK_LOGLINEAR_OPTIONS_NORMAL_ADJUSTED_KEY",Integer.valueOf("78")}, // N
	{"IDS_LOGLINEAR_OPTIONS_DEVIANCE","Res\u00edduos de deviance"},
	{"IDK_LOGLINEAR_OPTIONS_DEVIANCE_KEY",Integer.valueOf("68")}, // D
	{"IDS_LOGLINEAR_OPTIONS_NORMAL_DEVIANCE","Probabilidade normal para desvio"},
	{"IDK_LOGLINEAR_OPTIONS_NORMAL_DEVIANCE_KEY",Integer.valueOf("80")}, // P
	{"IDS_LOGLINEAR_OPTIONS_CRITERIA","Crit\u00e9rios"},
	{"IDS_LOGLINEAR_OPTIONS_MAXIMUM","M\u00e1ximo de itera\u00e7\u00f5es:"},
	{"IDK_LOGLINEAR_OPTIONS_MAXIMUM_KEY",Integer.valueOf("77")}, // M
	{"IDS_LOGLINEAR_OPTIONS_CONVERGENCE","Converg\u00eancia:"},
	{"IDK_LOGLINEAR_OPTIONS_CONVERGENCE_KEY",Integer.valueOf("67")}, // C
	{"IDS_LOGLINEAR_OPTIONS_DELTA","Delta"},
	{"IDK_LOGLINEAR_OPTIONS_DELTA_KEY",Integer.valueOf("84")}, // T
	{"IDS_LOGLINEAR_OPTIONS_CONFIDENCE","Intervalo de confian\u00e7a:"},
	{"IDK_LOGLINEAR_OPTIONS_CONFIDENCE_KEY",Integer.valueOf("73")}, // I
	{"IDS_LOGLINEAR_OPTIONS_PERCENT","%"},

	// Error messages
	{"ERR_LOGLINEAR_ERROR_MSG","Covari\u00e1veis n\u00e3o podem ser estimadas para um modelo saturado. Especifique um modelo customizado ou remova as covari\u00e1veis."},
	{"ERR_LOGLINEAR_WARN_MSG","Os seguintes fatores n\u00e3o s\u00e3o usados no modelo: %s"},

	// END LOG-LINEAR ANALYSIS RESOURCES

	// START LINEAR MIXED MODELS RESOURCES
	{"IDS_MIXED_MODE_LINEAR_TITLE","Modelos mistos lineares: especificar assuntos e repetidos"},
	{"IDS_NOTE_1","Clique em Continuar para modelos com termos n\u00e3o correlacionados."},
	{"IDS_NOTE_2","Especifique uma vari\u00e1vel de assunto para modelos com efeitos aleat\u00f3rios correlacionados."},
	{"IDS_NOTE_3","Especifique as vari\u00e1veis Repetidas e de Assunto para modelos com res\u00edduos correlacionados dentro de efeitos aleat\u00f3rios."},
	{"IDS_MIXED_MODE_LINEAR_SOURCE_LIST_LABEL",""},
	{"IDK_MIXED_MODE_LINEAR_SOURCE_LIST_LABEL_KEY", Integer.valueOf("35")},
	{"IDS_SUBJECT","Assuntos:"},
	{"IDK_SUBJECT_KEY",Integer.valueOf("83")}, // S
	{"IDS_REPEATED","Repetido:"},
	{"IDK_REPEATED_KEY",Integer.valueOf("69")}, // E
	{"IDS_KRONECKER","Medidas Kronecker:"},
	{"IDK_KRONECKER_KEY",Integer.valueOf("75")}, // K
	{"IDS_SPATIAL_COV_COORD","Coordenadas de Covari\u00e2ncia Espacial:"},
	{"IDK_SPATIAL_COV_COORD_KEY",Integer.valueOf("84")}, // T
	{"IDS_REP_COVAR_TYPE","Tipo de covari\u00e2ncia repetido:"},
	{"IDK_REP_COVAR_TYPE_KEY",Integer.valueOf("86")}, // V
	{"IDS_VARIABLE_COMPONENTS","Componentes da vari\u00e1vel"},
	{"IDS_ANTE_DEP","Antedepend\u00eancia: primeira ordem"},
	{"IDS_AR_1","AR(1)"},
	{"IDS_AR_1_HETR","AR(1): heterog\u00eaneo"},
	{"IDS_ARMA_1_1","ARMA (1,1)"},
	{"IDS_COMP_SYM","Simetria composta"},
	{"IDS_COMP_SYM_COR_METX","Simetria composta: m\u00e9trica de correla\u00e7\u00e3o"},
	{"IDS_COMP_SYM_HETR","Simetria composta: heterog\u00eanea"},
	{"IDS_DIAGONAL","Diagonal"},
	{"IDS_DIRECT_AR1","Produto Direto AR1(UN_AR1)"},
	{"IDS_DIRECT_UN","Produto Direto n\u00e3o estruturado (UN_UN)"},
	{"IDS_DIRECT_CS","Simetria composta de produto direto (UN_CS)"},
	{"IDS_FACTOR_ANA_FIRST_ORDER","Anal\u00edtica de fator: primeira ordem"},
	{"IDS_FACTOR_ANA_FIRST_ORDER_HETR","Anal\u00edtica de fator: primeira ordem, heterog\u00eanea"},
	{"IDS_HUYNCH","Huynh-Feldt"},
	{"IDS_SCALED_IDENTITY","Identidade em escala"},
	{"IDS_TOEPLITZ","Toeplitz"},
	{"IDS_TOEPLITZ_HETR","Toeplitz: heterog\u00eaneo"},
	{"IDS_UNSTRUCTURED","N\u00e3o estruturada"},
	{"IDS_UNSTRUCTURED_COR_METX","N\u00e3o estruturado: m\u00e9trica de correla\u00e7\u00e3o"},
	{"IDS_SP_POWER","Espacial: energia"},
	{"IDS_SP_EXPONENTIAL","Espacial: exponencial"},
	{"IDS_SP_GAUSSIAN","Espacial: Gaussiano"},
	{"IDS_SP_LINEAR","Espacial: linear"},
	{"IDS_SP_LINEARLOG","Espacial: log Linear"},
	{"IDS_SP_SPHERICAL","Espacial: esf\u00e9rico"},
	{"ERROR_MIXED_SPATIAL_LIST_EMPTY","Um ou mais campos devem ser especificados como coordenadas de covari\u00e2ncia espacial."},
	{"ERROR_KRONECKER_LIST_EMPTY","Um ou mais campos devem ser especificados como Medidas Kronecker."},
	{"ERROR_REPEATED_KRONECKER_LIST_SAME","Os campos de Medidas Repetidas e Kronecker n\u00e3o podem ser completamente iguais."},
	{"IDS_LINEAR_MIXED_MODEL_TITLE","Modelos mistos lineares"},
	{"IDS_DEPENDENT_VAR","Vari\u00e1vel dependente:"},
	{"IDK_DEPENDENT_VAR_KEY",Integer.valueOf("68")}, // D
	{"IDS_FACTOR","Fator(es):"},
	{"IDK_FACTOR_KEY",Integer.valueOf("70")}, //F
	{"IDS_COVARIATE","Covari\u00e1vel(is):"},
	{"IDK_COVARIATE_KEY",Integer.valueOf("67")}, // C
	{"IDS_RESIDUAL_WEIGHT","Pondera\u00e7\u00e3o de res\u00edduos:"},
	{"IDK_RESIDUAL_WEIGHT_KEY",Integer.valueOf("87")}, // W
	{"IDS_FIXED_3DOT_BUTTON","Fixo..."},
	{"IDK_FIXED_3DOT_BUTTON_KEY",Integer.valueOf("88")}, // X
	{"IDS_RANDOM_3DOT_BUTTON","Aleat\u00f3rio..."},
	{"IDK_RANDOM_3DOT_BUTTON_KEY",Integer.valueOf("78")}, // N
	{"IDS_ESTIMATION_3DOT_BUTTON","Estima\u00e7\u00e3o..."},
	{"IDK_ESTIMATION_3DOT_BUTTON_KEY",Integer.valueOf("69")}, // E
	{"IDS_EM_MEANS_3DOT_BUTTON","M\u00e9dias EM..."},
	{"IDK_EM_MEANS_3DOT_BUTTON_KEY",Integer.valueOf("77")}, // M
	{"IDS_SAVE_3DOT_BUTTON","Salvar..."},
	{"IDK_SAVE_3DOT_BUTTON_KEY",Integer.valueOf("86")}, // V
	{"ERR_SUBJECT_VALUE_MSG","Uma vari\u00e1vel selecionada j\u00e1 est\u00e1 especificada como uma vari\u00e1vel de Assuntos e n\u00e3o pode ser usada como uma vari\u00e1vel Dependente ou de Pondera\u00e7\u00e3o."},
	{"ERR_REPEATED_VALUE_MSG","Uma vari\u00e1vel selecionada j\u00e1 est\u00e1 especificada como vari\u00e1vel Repetida e n\u00e3o pode ser usada como uma vari\u00e1vel Dependente ou de Pondera\u00e7\u00e3o."},
	{"ERR_KRONECKER_VALUE_MSG","Uma vari\u00e1vel selecionada j\u00e1 est\u00e1 especificada como uma vari\u00e1vel de Medidas Kronecker e n\u00e3o pode ser usada como uma vari\u00e1vel Dependente ou de Pondera\u00e7\u00e3o."},
	{"ERR_NO_MODEL_DEFINED_MSG","Um modelo com apenas um Intercepto fixo ser\u00e1 usado porque nenhum modelo customizado foi especificado. \u00c9 poss\u00edvel especificar um modelo customizado clicando nos bot\u00f5es Fixo e/ou Aleat\u00f3rio.\n\n Prefere retornar e especificar um modelo customizado?"},
	{"ERR_DEPENDENT_VALUE_MSG","Uma vari\u00e1vel selecionada est\u00e1 especificada como uma vari\u00e1vel Dependente e n\u00e3o pode ser usada como uma vari\u00e1vel de Sujeito ou Repetida ou como uma vari\u00e1vel de Medidas Kronecker."},
	{"ERR_WEIGHT_VALUE_MSG","Uma vari\u00e1vel selecionada est\u00e1 especificada como uma vari\u00e1vel de Pondera\u00e7\u00e3o e n\u00e3o pode ser usada como uma vari\u00e1vel de Sujeito ou Repetida ou como uma vari\u00e1vel de Medidas Kronecker."},
	{"ERR_USED_SUBJECT_MSG","Uma vari\u00e1vel de Sujeito n\u00e3o pode ser especificada para Medidas Repetidas, Coordenadas ou Kronecker."},
	{"IDS_LINEAR_MIXED_MODEL_ESTIMATION_TITLE","Modelos mistos lineares: estima\u00e7\u00e3o"},
	{"IDS_METHOD_BORDER","M\u00e9todo"},
	{"IDS_FREEDOM_BORDER","Graus de liberdade"},
	{"IDS_ITERATIONS_BORDER","Itera\u00e7\u00f5es"},
	{"IDS_LONG_LIKE_CONVERG_BORDER","Converg\u00eancia de log da verossimilhan\u00e7a"},
	{"IDS_PARAM_CONVER_BORDER","Converg\u00eancia de par\u00e2metro"},
	{"IDS_HESSIAN_CONVER_BORDER","Converg\u00eancia Hessiana"},
	{"IDS_REML_RADIO_BUTTON","M\u00e1xima verossimilhan\u00e7a restrita (REML)"},
	{"IDK_REML_RADIO_BUTTON_KEY",Integer.valueOf("68")}, // D
	{"IDS_ML_RADIO_BUTTON","M\u00e1xima Verossimilhan\u00e7a (ML)"},
	{"IDK_ML_RADIO_BUTTON_KEY",Integer.valueOf("75")}, // K
	{"IDS_SATTER_RADIO_BUTTON","Aproxima\u00e7\u00e3o Satterthwaite"},
	{"IDK_SATTER_RADIO_BUTTON_KEY",Integer.valueOf("80")}, // P
	{"IDS_RESIDUAL_RADIO_BUTTON","M\u00e9todo de res\u00edduo"},
	{"IDK_RESIDUAL_RADIO_BUTTON_KEY",Integer.valueOf("84")}, // T
	{"IDS_KENWARD_RADIO_BUTTON","Aproxima\u00e7\u00e3o de Kenward-Roger"},
	{"IDK_KENWARD_RADIO_BUTTON_KEY",Integer.valueOf("87")}, // W
	{"IDS_MAX_ITERATION_TEXT","M\u00e1ximo de itera\u00e7\u00f5es:"},
	{"IDK_MAX_ITERATION_TEXT_KEY",Integer.valueOf("77")}, // M
	{"IDS_MAX_STEP_HALV_TEXT","M\u00e1ximo de divis\u00f5es em etapas:"},
	{"IDK_MAX_STEP_HALV_TEXT_KEY",Integer.valueOf("88")}, // X
	{"IDS_PRINT_ITER_HISTORY","Imprimir hist\u00f3rico de itera\u00e7\u00e3o para todos"},
	{"IDK_PRINT_ITER_HISTORY_KEY",Integer.valueOf("72")}, // H
	{"IDS_STEPS","etapa(s)"},
	{"IDS_ABSOLUTE_LLC_RADIO","Absoluto"},
	{"IDK_ABSOLUTE_LLC_RADIO_KEY",Integer.valueOf("65")}, // A
	{"IDS_RELATIVE_LLC_RADIO","Relativo"},
	{"IDK_RELATIVE_LLC_RADIO_KEY",Integer.valueOf("82")}, // R
	{"IDS_VALUE_LLC","Valor"},
	{"IDK_VALUE_LLC_KEY",Integer.valueOf("86")}, // V
	{"IDS_ABSOLUTE_PC_RADIO","Absoluto"},
	{"IDK_ABSOLUTE_PC_RADIO_KEY",Integer.valueOf("66")}, // B
	{"IDS_RELATIVE_PC_RADIO","Relativo"},
	{"IDK_RELATIVE_PC_RADIO_KEY",Integer.valueOf("69")}, // E
	{"IDS_VALUE_PC","Valor"},
	{"IDK_VALUE_PC_KEY",Integer.valueOf("85")}, // U
	{"IDS_ABSOLUTE_HC_RADIO","Absoluto"},
	{"IDK_ABSOLUTE_HC_RADIO_KEY",Integer.valueOf("79")}, // O
	{"IDS_RELATIVE_HC_RADIO","Relativo"},
	{"IDK_RELATIVE_HC_RADIO_KEY",Integer.valueOf("73")}, // I
	{"IDS_VALUE_HC","Valor"},
	{"IDK_VALUE_HC_KEY",Integer.valueOf("76")}, // L
	{"IDS_MAX_SCORING_STEPS","M\u00e1ximo de etapas de escoragem:"},
	{"IDK_MAX_SCORING_STEPS_KEY",Integer.valueOf("71")}, // G
	{"IDS_SINGULARITY_TOLERANCE","Toler\u00e2ncia de singularidade:"},
	{"IDK_SINGULARITY_TOLERANCE_KEY",Integer.valueOf("83")}, // S
	{"ERR_EMMEANS_BAD_VALUE_MSG","O valor n\u00e3o corresponde ao tipo da vari\u00e1vel"},
	{"IDS_MIXED_MODEL_STATISTICS_TITLE","Modelos mistos lineares: estat\u00edstica"},
	{"IDS_SUMMARY_STATS_BORDER","Estat\u00edsticas b\u00e1sicas"},
	{"IDS_MODEL_STATS_BORDER","Estat\u00edsticas de modelo"},
	{"IDS_DESC_STATS","Estat\u00edstica descritiva"},
	{"IDK_DESC_STATS_KEY",Integer.valueOf("68")},
	{"IDS_CASE_PROCESS_SUMMARY","Resumo de processamento de casos"},
	{"IDK_CASE_PROCESS_SUMMARY_KEY",Integer.valueOf("79")},
	{"IDS_PARAM_ESTIMATE","Estimativas de par\u00e2metro para efeitos fixos"},
	{"IDK_PARAM_ESTIMATE_KEY",Integer.valueOf("80")},
	{"IDS_TEST_COVAR_PARAM","Testes para par\u00e2metros de covari\u00e2ncia"},
	{"IDK_TEST_COVAR_PARAM_KEY",Integer.valueOf("65")},
	{"IDS_COREL_PARAM_ESTIMATE","Correla\u00e7\u00f5es de estimativas de par\u00e2metro"},
	{"IDK_COREL_PARAM_ESTIMATE_KEY",Integer.valueOf("69")},
	{"IDS_COVAR_PARAM_ESTIMATE","Covari\u00e2ncias de estimativas de par\u00e2metro"},
	{"IDK_COVAR_PARAM_ESTIMATE_KEY",Integer.valueOf("77")},
	{"IDS_COVAR_RANDOM_EFFECT","Covari\u00e2ncias de efeitos aleat\u00f3rios"},
	{"IDK_COVAR_RANDOM_EFFECT_KEY",Integer.valueOf("78")},
	{"IDS_COVAR_RESIDUAL","Covari\u00e2ncias de res\u00edduos"},
	{"IDK_COVAR_RESIDUAL_KEY",Integer.valueOf("85")},
	{"IDS_CONTRAST_COFF_MTRX","Matriz de coeficiente de contraste"},
	{"IDK_CONTRAST_COFF_MTRX_KEY",Integer.valueOf("67")},
	{"IDS_CONFIDENCE_INTERVAL","Intervalo de confian\u00e7a:"},
	{"IDK_CONFIDENCE_INTERVAL_KEY",Integer.valueOf("86")},
	{"IDS_PERCENTAGE_LABEL","%"},
	{"IDS_MIXED_MODEL_SAVE_TITLE","Modelos mistos lineares: salvar"},
	{"IDS_FIXED_VALUES_BORDER","Valores preditos fixos"},
	{"IDS_RESIDUAL_BORDER","Valores e res\u00edduos preditos"},
	{"IDS_FIXED_PREDICTED_VALUE","Valores preditos"},
	{"IDK_FIXED_PREDICTED_VALUE_KEY",Integer.valueOf("80")}, // P
	{"IDS_FIXED_STAND_ERROR","Erros padr\u00e3o"},
	{"IDK_FIXED_STAND_ERROR_KEY",Integer.valueOf("83")}, // S
	{"IDS_FIXED_FREEDOM_DEGREE","Graus de liberdade"},
	{"IDK_FIXED_FREEDOM_DEGREE_KEY",Integer.valueOf("68")}, // D
	{"IDS_RESIDUAL_PREDICTED_VALUE","Valores preditos"},
	{"IDK_RESIDUAL_PREDICTED_VALUE_KEY",Integer.valueOf("69")}, // E
	{"IDS_RESIDUAL_STAND_ERROR","Erros padr\u00e3o"},
	{"IDK_RESIDUAL_STAND_ERROR_KEY",Integer.valueOf("65")}, // A
	{"IDS_RESIDUAL_FREEDOM_DEGREE","Graus de liberdade"},
	{"IDK_RESIDUAL_FREEDOM_DEGREE_KEY",Integer.valueOf("79")}, // O
	{"IDS_RESIDUAL","Residuais"},
	{"IDK_RESIDUAL_KEY",Integer.valueOf("82")}, // R
	{"IDS_MIXED_MODEL_FIXED_EFFECTS_TITLE","Modelos mistos lineares: efeitos fixos"},
	{"IDS_FIXED_EFFECTS_BORDER","Efeitos fixos"},
	{"IDS_BUILD_TERMS","Construir termos"},
	{"IDK_BUILD_TERMS_KEY",Integer.valueOf("68")}, // D
	{"IDS_BUILD_TERMS_LABEL","Construir termo:"},
	{"IDS_BUILD_NESTED_TERMS","Criar termos aninhados"},
	{"IDK_BUILD_NESTED_TERMS_KEY",Integer.valueOf("78")}, // N

	{"IDS_FACT_AND_COVAR","Fatores e covari\u00e1veis:"},
	{"IDK_FACT_AND_COVAR_KEY",Integer.valueOf("86")}, // V
	{"IDS_MODEL","Modelo:"},
	{"IDK_MODEL_KEY",Integer.valueOf("79")}, // O
	{"IDS_BY_BUTTON","Por*"},
	{"IDK_BY_BUTTON_KEY",Integer.valueOf("66")}, // B
	{"IDS_WITH_IN_BUTTON","(Dentre)"},
	{"IDK_WITH_IN_BUTTON_KEY",Integer.valueOf("87")}, // W
	{"IDS_CLEAR_TERM_BUTTON","Eliminar termo"},
	{"IDK_CLEAR_TERM_BUTTON_KEY",Integer.valueOf("69")}, // E
	{"IDS_ADD_BUTTON","Incluir"},
	{"IDK_ADD_BUTTON_KEY",Integer.valueOf("65")}, // A
	{"IDS_REMOVE_BUTTON","Remover"},
	{"IDK_REMOVE_BUTTON_KEY",Integer.valueOf("82")}, // R
	{"IDS_BUILD_TERM","Construir termo"},
	{"IDS_INCLUDE_INTERCEPTS","Incluir intercepto"},
	{"IDK_INCLUDE_INTERCEPTS_KEY",Integer.valueOf("85")}, // U
	{"IDS_SUM_OF_SQUARES","Soma dos quadrados:"},
	{"IDK_SUM_OF_SQUARES_KEY",Integer.valueOf("77")}, // M
	{"IDS_MIXED_MODEL_FACTORIAL","Fatorial"},
	{"IDS_MIXED_MODEL_MAIN_EFFECTS","Efeitos principais"},
	{"IDS_MIXED_MODEL_INTERACTION","Intera\u00e7\u00e3o"},
	{"IDS_MIXED_MODEL_2_WAY","Todos de 2 fatores"},
	{"IDS_MIXED_MODEL_3_WAY","Todos de 3 fatores"},
	{"IDS_MIXED_MODEL_4_WAY","Todos de 4 fatores"},
	{"IDS_MIXED_MODEL_5_WAY","Todos de 5 fatores"},
	{"IDS_MIXED_MODEL_TYPE_1","Tipo I"},
	{"IDS_MIXED_MODEL_TYPE_3","Tipo III"},
	{"IDS_BUILD_TERM_TEXT","Construir termo:"},
	{"ERR_EFFECT_NOT_ADDED_MSG","Um efeito foi especificado, mas n\u00e3o inclu\u00eddo no modelo.\n\nDeseja voltar e incluir esse efeito no modelo?\n(Escolher N\u00e3o descartar\u00e1 o efeito.)"},
	{"ERR_INCOMPLETE_EFFECT_MSG","Um efeito incompleto foi especificado.\n\nDeseja voltar e concluir este efeito e inclu\u00ed-lo no modelo?\n(Escolher N\u00e3o descartar\u00e1 o efeito.)"},
	{"ERR_SINGLE_VAR_MSG","Apenas uma vari\u00e1vel pode ser selecionada"},
	{"ERR_UNIQUE_FACTORS_MSG","Todos os fatores em Criar termo devem ser exclusivos."},
	{"ERR_COVARIATE_EFFECT_NOT_NESTED_MSG","Nenhum efeito pode ser aninhado dentro de um efeito de covari\u00e1vel."},
	{"IDS_MIXED_MODEL_EM_MEANS_TITLE","Modelos mistos lineares: m\u00e9dias EM"},
	{"IDS_REFERENCE_CATEGORY_BORDER","Categoria de refer\u00eancia"},
	{"IDS_EM_MEANS_LIST_PANEL_BORDER","M\u00e9dias marginais estimadas de modelos ajustados"},
	{"IDS_FACTORS_AND_INTERACTION","Fator(es) e intera\u00e7\u00f5es entre fatores:"},
	{"IDK_FACTORS_AND_INTERACTION_KEY",Integer.valueOf("70")}, // F
	{"IDS_DISPLAY_MEANS","Exibir m\u00e9dias para:"},
	{"IDK_DISPLAY_MEANS_KEY",Integer.valueOf("77")}, // M
	{"IDS_COMPARE_MAIN_EFFECTS","Comparar efeitos principais"},
	{"IDK_COMPARE_MAIN_EFFECTS_KEY",Integer.valueOf("67")}, // C
	{"IDS_CONFIDENCE_INTERVAL_ADJUST","Ajustamento do intervalo de confian\u00e7a:"},
	{"IDK_CONFIDENCE_INTERVAL_ADJUST_KEY",Integer.valueOf("78")}, // N
	{"IDS_NONE_RADIO","Nenhum (todos por pares)"},
	{"IDK_NONE_RADIO_KEY",Integer.valueOf("79")}, // O
	{"IDS_FIRST_RADIO","Primeira"},
	{"IDK_FIRST_RADIO_KEY",Integer.valueOf("82")}, //R
	{"IDS_LAST_RADIO","\u00daltima"},
	{"IDK_LAST_RADIO_KEY",Integer.valueOf("76")}, // L
	{"IDS_CUSTOM_RADIO","Customizado"},
	{"IDK_CUSTOM_RADIO_KEY",Integer.valueOf("85")}, // U
	{"IDS_VALUE_TEXTFIELD","Valor"},
	{"IDK_VALUE_TEXTFIELD_KEY",Integer.valueOf("65")}, // A
	{"IDS_COMBO_LSD_NONE","DMS (nenhum)"},
	{"IDS_COMBO_BONFERRONI","Bonferroni"},
	{"IDS_COMBO_SIDAK","Sidak"},
	{"IDS_MIXED_MODEL_RANDOM_EFFECTS_TITLE","Modelos mistos lineares: efeitos aleat\u00f3rios"},
	{"IDS_RANDOM_BUILD_TERMS","Construir termos"},
	{"IDK_RANDOM_BUILD_TERMS_KEY",Integer.valueOf("68")}, // D
	{"IDS_RANDOM_BUILD_TERMS_LABEL","Construir termo:"},
	{"IDS_RANDOM_BUILD_NESTED_TERMS","Construir termos aninhados"},
	{"IDK_RANDOM_BUILD_NESTED_TERMS_KEY",Integer.valueOf("78")}, // N
	{"IDS_RANDOM_FACT_AND_COVAR","Fatores e covari\u00e1veis:"},
	{"IDK_RANDOM_FACT_AND_COVAR_KEY",Integer.valueOf("70")}, // F
	{"IDS_RANDOM_MODEL","Modelo:"},
	{"IDK_RANDOM_MODEL_KEY",Integer.valueOf("77")}, // M
	{"IDS_RANDOM_BY_BUTTON","Por*"},
	{"IDK_RANDOM_BY_BUTTON_KEY",Integer.valueOf("66")}, // B
	{"IDS_RANDOM_WITH_IN_BUTTON","(Dentre)"},
	{"IDK_RANDOM_WITH_IN_BUTTON_KEY",Integer.valueOf("87")}, // W
	{"IDS_RANDOM_CLEAR_TERM_BUTTON","Eliminar termo"},
	{"IDK_RANDOM_CLEAR_TERM_BUTTON_KEY",Integer.valueOf("69")}, // E
	{"IDS_RANDOM_ADD_BUTTON","Incluir"},
	{"IDK_RANDOM_ADD_BUTTON_KEY",Integer.valueOf("65")}, // A
	{"IDS_RANDOM_REMOVE_BUTTON","Remover"},
	{"IDK_RANDOM_REMOVE_BUTTON_KEY",Integer.valueOf("82")}, // R
	{"IDS_RANDOM_BUILD_TERM","Construir termo"},
	{"IDS_RANDOM_INCLUDE_INTERCEPTS","Incluir intercepto"},
	{"IDK_RANDOM_INCLUDE_INTERCEPTS_KEY",Integer.valueOf("85")}, // U
	{"IDS_RANDOM_COVARIANCE_TYPE","Tipo de covari\u00e2ncia:"},
	{"IDK_RANDOM_COVARIANCE_TYPE_KEY",Integer.valueOf("86")}, // V
	{"IDS_RANDOM_EFFECTS_BORDER","Efeitos aleat\u00f3rios"},
	{"IDS_RANDOM_UPPER_BORDER","Efeito Aleat\u00f3rio {0} de {1}"},
	{"IDS_RANDOM_PREVIOUS_BUTTON","Anterior"},
	{"IDK_RANDOM_PREVIOUS_BUTTON_KEY",Integer.valueOf("80")}, // P
	{"IDS_RANDOM_NEXT_BUTTON","Pr\u00f3ximo"},
	{"IDK_RANDOM_NEXT_BUTTON_KEY",Integer.valueOf("88")}, // X
	{"IDS_RANDOM_COVARIANCE_LABEL","Tipo de covari\u00e2ncia:"},
	{"IDK_RANDOM_COVARIANCE_LABEL_KEY",Integer.valueOf("86")}, // V
	{"IDS_RANDOM_COMBINATIONS_LABEL","Combina\u00e7\u00f5es:"},
	{"IDK_RANDOM_COMBINATIONS_LABEL_KEY",Integer.valueOf("79")}, // O
	{"IDS_RANDOM_SUBJECT_LABEL","Assuntos:"},
	{"IDK_RANDOM_SUBJECT_LABEL_KEY",Integer.valueOf("83")}, // S
	{"IDS_RANDOM_SUBJECT_BORDER","Agrupamentos de assunto"},
	{"ERR_DUPLICATE_RANDOM_MSG","O efeito {0} foi especificado em diversas especifica\u00e7\u00f5es RANDOM.\n\nCada efeito aleat\u00f3rio pode ser especificado apenas uma vez, a menos que um conjunto diferente de vari\u00e1veis de assunto esteja associado."},
	{"ERR_DUPLICATE_RANDOM_MSG1","O efeito {0} foi especificado nas camadas RANDOM {1} e {2}.\n\nCada efeito pode ser especificado apenas uma vez, a menos que um conjunto diferente de vari\u00e1veis de assunto esteja associado."},
	{"ERR_DUPLICATE_INTERCEPT","O efeito INTERCEPT foi especificado em camadas RANDOM {0} e {1}. \n \nCada efeito pode ser especificado apenas uma vez, a menos que um conjunto diferente de vari\u00e1veis de assunto esteja associado."},
	{"IDS_VARIANCE_COMPONENTS","Componentes de vari\u00e2ncia"},
	{"IDS_RANDOM_DISPLAY_PARAMETER","Exibir predi\u00e7\u00f5es de par\u00e2metro para este conjunto de efeitos aleat\u00f3rios"},
	{"IDS_RANDOM_DISPLAY_PARAMETER_KEY",Integer.valueOf("89")}, // Y
	// END LMM RESOURCES
	// START MLP DLG RESOURCES
	{"IDS_NNET_MLP_TITLE","Perceptron Multicamada"},
	// Reset Subdialog
	{"ERR_NNET_MLP_RESET_WARNING","Voc\u00ea gostaria de reconfigurar todas as guias nesta janela ou reconfigurar apenas a guia atual?"},
	// Variables tab
	{"IDS_NNET_MLP_VARIABLES","Vari\u00e1veis"},
	{"IDS_NNET_MLP_VARIABLES_LABEL","Vari\u00e1veis:"},
	{"IDK_NNET_MLP_VARIABLES_LABEL_KEY",Integer.valueOf("86")},
	{"IDS_NNET_MLP_DEP_VARIABLES_LABEL","Vari\u00e1veis dependentes:"},
	{"IDK_NNET_MLP_DEP_VARIABLES_LABEL_KEY",Integer.valueOf("68")},
	{"IDS_NNET_MLP_FACTOR_LABEL","Fatores:"},
	{"IDK_NNET_MLP_FACTOR_LABEL_KEY",Integer.valueOf("70")},
	{"IDS_NNET_MLP_COVARIATES_LABEL","Covari\u00e1veis:"},
	{"IDK_NNET_MLP_COVARIATES_LABEL_KEY",Integer.valueOf("67")},
	{"IDS_NNET_MLP_RESCALING_LABEL","Redimensionamento de covari\u00e1veis:"},
	{"IDK_NNET_MLP_RESCALING_LABEL_KEY",Integer.valueOf("83")},
	// RBF Version
	{"IDS_NNET_RBF_RESCALING_LABEL","Redimensionamento das vari\u00e1veis dependentes de escala:"},
	{"IDK_NNET_RBF_RESCALING_LABEL_KEY",Integer.valueOf("65")},
	// Both MLP and RBF
	{"IDS_NNET_MLP_RESCALING_VALUES", new String[] {"Padronizado", "Normalizado", "Normalizado ajustado", "Nenhum"}},
	// Change measure panel
	{"IDS_NNET_MLP_VARIABLES_MESG","Para alterar o n\u00edvel de medi\u00e7\u00e3o de uma vari\u00e1vel, clique com o bot\u00e3o direito na vari\u00e1vel na lista de Vari\u00e1veis."},
	// Warning dialog
	{"ERR_NNET_MLP_VARIABLES_WARNING","Pelo menos uma vari\u00e1vel dependente deve ser especificada."},
	// Partitions tab
	{"IDS_NNET_MLP_PARTITIONS","Parti\u00e7\u00f5es"},
	{"IDS_NNET_MLP_PARTITION_DATASET_LABEL","Conjunto de dados da parti\u00e7\u00e3o"},
	{"IDS_NNET_MLP_RANDOMLY_CASES_LABEL","Atribuir aleatoriamente casos com base em n\u00fameros relativos de casos"},
	{"IDK_NNET_MLP_RANDOMLY_CASES_LABEL_KEY",Integer.valueOf("78")},
	{"IDS_NNET_MLP_PARTITIONS_LABEL","Parti\u00e7\u00f5es:"},
	{"IDK_NNET_MLP_PARTITIONS_LABEL_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_USE_PARTITIONING_LABEL","Use a vari\u00e1vel de particionamento para atribuir casos"},
	{"IDK_NNET_MLP_USE_PARTITIONING_LABEL_KEY",Integer.valueOf("85")},
	{"IDS_NNET_MLP_PARTITION_VARIABLES_LABEL","Vari\u00e1vel de particionamento:"},
	{"IDS_NNET_MLP_PARTITION_COL","Parti\u00e7\u00e3o"},
	{"IDS_NNET_MLP_RELNUM_COL","N\u00famero relativo"},
	{"IDS_NNET_MLP_TRAINING_ROW","Treinamento"},
	{"IDS_NNET_MLP_TEST_ROW","Teste"},
	{"IDS_NNET_MLP_HOLDOUT_ROW","Valida\u00e7\u00e3o"},
	{"IDS_NNET_MLP_TOTAL_ROW","Total"},
	{"IDK_NNET_MLP_PARTITION_VARIABLES_LABEL_KEY",Integer.valueOf("65")},
	{"ERR_NNET_MLP_PARTITION_WARNING1","Especifique um n\u00famero relativo para todas as tr\u00eas parti\u00e7\u00f5es - Treinamento, Teste, Valida\u00e7\u00e3o"},
	{"ERR_NNET_MLP_PARTITION_WARNING2","O n\u00famero relativo de casos usados para o Treinamento deve ser superior a 0."},
	{"ERR_NNET_MLP_PARTITION_WARNING3","Especifique uma vari\u00e1vel de particionamento."},
	// Architecture tab
	{"IDS_NNET_MLP_ARCHITECTURE","Arquitetura"},
	{"IDS_NNET_MLP_ARCHITECTURE_AUTO_SELECTION","Sele\u00e7\u00e3o autom\u00e1tica de arquitetura"},
	{"IDK_NNET_MLP_ARCHITECTURE_AUTO_SELECTION_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_ARCHITECTURE_MIN_HIDDEN_UNITS","N\u00famero m\u00ednimo de unidades na camada oculta:"},
	{"IDK_NNET_MLP_ARCHITECTURE_MIN_HIDDEN_UNITS_KEY",Integer.valueOf("77")},
	{"IDS_NNET_MLP_ARCHITECTURE_MAX_HIDDEN_UNITS","N\u00famero m\u00e1ximo de unidades na camada oculta:"},
	{"IDK_NNET_MLP_ARCHITECTURE_MAX_HIDDEN_UNITS_KEY",Integer.valueOf("88")},
	{"IDS_NNET_MLP_ARCHITECTURE_CUSTOM_SELECTION","Arquitetura personalizada"},
	{"IDK_NNET_MLP_ARCHITECTURE_CUSTOM_SELECTION_KEY",Integer.valueOf("67")},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYERS","Camadas ocultas"},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_NUM","N\u00famero de camadas ocultas"},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_ONE","Um"},
	{"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_ONE_KEY",Integer.valueOf("79")},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_TWO","Dois"},
	{"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_TWO_KEY",Integer.valueOf("84")},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_NUM","N\u00famero de unidades"},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_AUTO_COMPUTE","Calcular automaticamente"},
	{"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_AUTO_COMPUTE_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_CUSTOM","Customizado"},
	{"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_UNITS_CUSTOM_KEY",Integer.valueOf("67")},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_1","Camada oculta 1:"},
	{"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_1_KEY",Integer.valueOf("49")},
	{"IDS_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_2","Camada Oculta 2:"},
	{"IDK_NNET_MLP_ARCHITECTURE_HIDDEN_LAYER_2_KEY",Integer.valueOf("50")},
	{"IDS_NNET_MLP_ARCHITECTURE_OUTPUT_LAYER","Camada de sa\u00edda"},
	{"IDS_NNET_MLP_ARCHITECTURE_RESCALING_DEP_VARIABLE","Redimensionamento das vari\u00e1veis dependentes de escala"},
	{"IDS_NNET_MLP_ARCHITECTURE_CORRECTION","Corre\u00e7\u00e3o:"},
	{"IDK_NNET_MLP_ARCHITECTURE_CORRECTION_KEY",Integer.valueOf("78")},
	{"ERR_NNET_MLP_ARCHITECTURE_MESSAGE","A fun\u00e7\u00e3o de ativa\u00e7\u00e3o escolhida para a camada de sa\u00edda determina quais m\u00e9todos de redimensionamento est\u00e3o dispon\u00edveis."},
	{"IDS_NNET_MLP_ARCHITECTURE_RESCALING_STANDARDIZED","Padronizado"},
	{"IDK_NNET_MLP_ARCHITECTURE_RESCALING_STANDARDIZED_KEY",Integer.valueOf("90")},
	{"IDS_NNET_MLP_ARCHITECTURE_RESCALING_NORMALIZED","Normalizado"},
	{"IDK_NNET_MLP_ARCHITECTURE_RESCALING_NORMALIZED_KEY",Integer.valueOf("78")},
	{"IDS_NNET_MLP_ARCHITECTURE_RESCALING_ADJUSTED_NORMALIZED","Normalizado ajustado"},
	{"IDK_NNET_MLP_ARCHITECTURE_RESCALING_ADJUSTED_NORMALIZED_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_ARCHITECTURE_RESCALING_NONE","Nenhum"},
	{"IDK_NNET_MLP_ARCHITECTURE_RESCALING_NONE_KEY",Integer.valueOf("78")},
	{"IDS_NNET_MLP_ACTIVATION_FUNCTION","Fun\u00e7\u00e3o de ativa\u00e7\u00e3o"},
	{"IDS_NNET_MLP_ACTIVATION_FUNCTION_IDENTITY","Identidade"},
	{"IDK_NNET_MLP_ACTIVATION_FUNCTION_IDENTITY_KEY",Integer.valueOf("73")},
	{"IDS_NNET_MLP_ACTIVATION_FUNCTION_SOFTMAX","Softmax"},
	{"IDK_NNET_MLP_ACTIVATION_FUNCTION_SOFTMAX_KEY",Integer.valueOf("70")},
	{"IDS_NNET_MLP_ACTIVATION_FUNCTION_SIGMOID","Curva sigmoide"},
	{"IDK_NNET_MLP_ACTIVATION_FUNCTION_SIGMOID_KEY",Integer.valueOf("83")},
	{"IDS_NNET_MLP_ACTIVATION_FUNCTION_HYBER_TANGENT","Tangente hiperb\u00f3lica"},
	{"IDK_NNET_MLP_ACTIVATION_FUNCTION_HYBER_TANGENT_KEY",Integer.valueOf("72")},
	{"IDS_NNET_MLP_ACTIVATION_FUNCTION_OUT_SIGMOID","Curva sigmoide"},
	{"IDK_NNET_MLP_ACTIVATION_FUNCTION_OUT_SIGMOID_KEY",Integer.valueOf("83")},
	{"IDS_NNET_MLP_ACTIVATION_FUNCTION_OUT_HYBER_TANGENT","Tangente hiperb\u00f3lica"},
	{"IDK_NNET_MLP_ACTIVATION_FUNCTION_OUT_HYBER_TANGENT_KEY",Integer.valueOf("72")},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING1","Especifique o n\u00famero m\u00ednimo de unidades para a camada oculta. O n\u00famero deve ser maior que 0."},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING2","Especifique o n\u00famero m\u00e1ximo de unidades para a camada oculta. O n\u00famero deve ser maior que 0."},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING3","O n\u00famero m\u00e1ximo de unidades na camada oculta deve ser superior ao n\u00famero m\u00ednimo de unidades."},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING4","Especifique o n\u00famero de unidades para a camada oculta 1."},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING5","O n\u00famero de unidades na camada oculta 1 deve ser superior a 0."},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING6","Especifique o n\u00famero de unidades para a camada oculta 2."},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING7","O n\u00famero de unidades na camada oculta 2 deve ser maior que 0."},
	{"ERR_NNET_MLP_ARCHITECTURE_WARNING8","Especifique a corre\u00e7\u00e3o para a f\u00f3rmula de nova escala. \nA corre\u00e7\u00e3o deve ser um n\u00famero real n\u00e3o negativo."},
	// Training tab
	{"IDS_NNET_MLP_TRAINING","Treinamento"},
	{"IDS_NNET_MLP_TRAINING_TYPE","Tipo de treinamento"},
	{"IDS_NNET_MLP_TRAINING_TYPE_BATCH","Lote"},
	{"IDK_NNET_MLP_TRAINING_TYPE_BATCH_KEY",Integer.valueOf("66")},
	{"IDS_NNET_MLP_TRAINING_TYPE_ONLINE","On-line"},
	{"IDK_NNET_MLP_TRAINING_TYPE_ONLINE_KEY",Integer.valueOf("79")},
	{"IDS_NNET_MLP_TRAINING_TYPE_MINI_BATCH","Minilote"},
	{"IDK_NNET_MLP_TRAINING_TYPE_MINI_BATCH_KEY",Integer.valueOf("77")},
	{"IDS_NNET_MLP_TRAINING_NUM_MINI_BATCH_LABEL","N\u00famero de registros em cada minilote"},
	{"IDS_NNET_MLP_TRAINING_NUM_MINI_BATCH","N\u00famero de registros:"},
	{"IDK_NNET_MLP_TRAINING_NUM_MINI_BATCH_KEY",Integer.valueOf("78")},
	{"IDS_NNET_MLP_TRAINING_BATCH_AUTO","Calcular automaticamente"},
	{"IDK_NNET_MLP_TRAINING_BATCH_AUTO_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_TRAINING_BATCH_CUMSTOM","Customizado"},
	{"IDK_NNET_MLP_TRAINING_BATCH_CUMSTOM_KEY",Integer.valueOf("67")},
	{"IDS_NNET_MLP_TRAINING_OPTIM_ALGORITHM","Algoritmo de otimiza\u00e7\u00e3o"},
	{"IDS_NNET_MLP_TRAINING_OPTIM_SCALED_CONJU_GRADIENT","Gradiente conjugado em escala"},
	{"IDK_NNET_MLP_TRAINING_OPTIM_SCALED_CONJU_GRADIENT_KEY",Integer.valueOf("68")},
	{"IDS_NNET_MLP_TRAINING_OPTIM_GRAD_DESCENT","Descida de gradiente"},
	{"IDK_NNET_MLP_TRAINING_OPTIM_GRAD_DESCENT_KEY",Integer.valueOf("71")},
	{"IDS_NNET_MLP_TRAINING_OPTIONS","Op\u00e7\u00f5es de treinamento:"},
	{"IDK_NNET_MLP_TRAINING_OPTIONS_KEY",Integer.valueOf("84")},
	{"IDS_NNET_MLP_TRAINING_OPTION","Op\u00e7\u00e3o"},
	{"IDS_NNET_MLP_TRAINING_OPTION_VALUE","Valor"},
	{"IDS_NNET_MLP_TRAINING_OPTION_INIT_LAMBDA","Lambda inicial"},
	{"IDS_NNET_MLP_TRAINING_OPTION_INIT_SIGMA","Sigma inicial"},
	{"IDS_NNET_MLP_TRAINING_OPTION_INTERVAL_CENTER","Centro do intervalo"},
	{"IDS_NNET_MLP_TRAINING_OPTION_INTERVAL_OFFSET","Offset do intervalo"},
	{"IDS_NNET_MLP_TRAINING_OPTION_INIT_LEARNING_RATE","Taxa de aprendizado inicial"},
	{"IDS_NNET_MLP_TRAINING_OPTION_LOWER_BOUNDARY","Limite inferior da taxa de aprendizado"},
	{"IDS_NNET_MLP_TRAINING_OPTION_MOMENTUM","Momento"},
	{"IDS_NNET_MLP_TRAINING_OPTION_EPOCHS","Redu\u00e7\u00e3o da taxa de aprendizado, em per\u00edodos"},
	{"ERR_NNET_MLP_TRAINING_WARNING1","Especifique o n\u00famero de minilotes para usar no treinamento."},
	{"ERR_NNET_MLP_TRAINING_WARNING2","O n\u00famero de minilotes deve ser maior ou igual a 2 e menor ou igual ao n\u00famero m\u00e1ximo de casos a serem armazenados na mem\u00f3ria.\nO n\u00famero m\u00e1ximo de casos a serem armazenados na mem\u00f3ria \u00e9 especificado na guia Op\u00e7\u00f5es."},
	{"ERR_NNET_MLP_TRAINING_WARNING3","Nenhum valor foi especificado para as seguintes op\u00e7\u00f5es de treinamento: \n"},
	{"ERR_NNET_MLP_TRAINING_WARNING4","As seguintes op\u00e7\u00f5es de treinamento devem ter um valor positivo:\n"},
	{"ERR_NNET_MLP_TRAINING_WARNING5","O limite inferior da taxa de aprendizado deve ser menor que a taxa de aprendizado inicial."},
	{"ERR_NNET_MLP_TRAINING_WARNING6","O valor de lambda inicial deve ser inferior a 0,000001."},
	{"ERR_NNET_MLP_TRAINING_WARNING7","O valor de sigma inicial deve ser inferior a 0,0001."},
	// Output tab
	{"IDS_NNET_MLP_OUTPUT","Sa\u00edda"},
	{"IDS_NNET_MLP_OUTPUT_SUMMARY","Estrutura em rede"},
	{"IDS_NNET_MLP_OUTPUT_DESCRIPTION","Descri\u00e7\u00e3o"},
	{"IDK_NNET_MLP_OUTPUT_DESCRIPTION_KEY",Integer.valueOf("68")},
	{"IDS_NNET_MLP_OUTPUT_NETWORK_INFORMATION","Diagrama"},
	{"IDK_NNET_MLP_OUTPUT_NETWORK_INFORMATION_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_OUTPUT_NETWORK_DIAGRAM","Pondera\u00e7\u00f5es sin\u00e1pticas"},
	{"IDK_NNET_MLP_OUTPUT_NETWORK_DIAGRAM_KEY",Integer.valueOf("83")},
	{"IDS_NNET_MLP_OUTPUT_MODEL","Desempenho de rede"},
	{"IDS_NNET_MLP_OUTPUT_MODEL_SUMMARY","Resumo do modelo"},
	{"IDK_NNET_MLP_OUTPUT_MODEL_SUMMARY_KEY",Integer.valueOf("77")},
	{"IDS_NNET_MLP_OUTPUT_MODEL_CLS_RESULT","Resultados da classifica\u00e7\u00e3o"},
	{"IDK_NNET_MLP_OUTPUT_MODEL_CLS_RESULT_KEY",Integer.valueOf("83")},
	{"IDS_NNET_MLP_OUTPUT_MODEL_ROC_CURVE","Curva ROC"},
	{"IDK_NNET_MLP_OUTPUT_MODEL_ROC_CURVE_KEY",Integer.valueOf("79")},
	{"IDS_NNET_MLP_OUTPUT_MODEL_CUMULATE_GAIN_CHART","Gr\u00e1fico de ganhos acumulativos"},
	{"IDK_NNET_MLP_OUTPUT_MODEL_CUMULATE_GAIN_CHART_KEY",Integer.valueOf("85")},
	{"IDS_NNET_MLP_OUTPUT_MODEL_LIFT_CHART","Gr\u00e1fico de ganho"},
	{"IDK_NNET_MLP_OUTPUT_MODEL_LIFT_CHART_KEY",Integer.valueOf("76")},
	// Diagnostics
	{"IDS_NNET_MLP_OUTPUT_DIAGNOSIS_PREDICATED","Previsto pelo gr\u00e1fico observado"},
	{"IDK_NNET_MLP_OUTPUT_DIAGNOSIS_PREDICATED_KEY",Integer.valueOf("68")},
	{"IDS_NNET_MLP_OUTPUT_DIAGNOSIS_RESIDUAL","Res\u00edduo por gr\u00e1fico predito"},
	{"IDK_NNET_MLP_OUTPUT_DIAGNOSIS_RESIDUAL_KEY",Integer.valueOf("69")},
	{"IDS_NNET_MLP_OUTPUT_CASE_SUMMARY","Resumo de processamento de casos"},
	{"IDK_NNET_MLP_OUTPUT_CASE_SUMMARY_KEY",Integer.valueOf("67")},
	{"IDS_NNET_MLP_OUTPUT_PARAMETERS_PREDICTOR_ANALYSIS","An\u00e1lise de import\u00e2ncia de vari\u00e1vel independente"},
	{"IDK_NNET_MLP_OUTPUT_PARAMETERS_PREDICTOR_ANALYSIS_KEY",Integer.valueOf("84")},
	{"IDS_NNET_MLP_OUTPUT_MESA","O c\u00e1lculo de import\u00e2ncia de vari\u00e1vel independente torna-se cada vez mais demorado com o n\u00famero de preditores e o n\u00famero de casos."},
	{"IDS_NNET_MLP_OUTPUT_PARAMETERS","Par\u00e2metros"},
	{"IDS_NNET_MLP_OUTPUT_PARAMETERS_ESTIMATE","Estimativas dos par\u00e2metros"},
	{"IDK_NNET_MLP_OUTPUT_PARAMETERS_ESTIMATE_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_OUTPUT_DIAGNOSIS","Diagn\u00f3stico"},
	// Save tab
	{"IDS_NNET_MLP_SAVE","Salvar"},
	{"IDS_NNET_MLP_SAVE_PREDICTED_VALUE","Salvar o valor ou categoria predita para cada vari\u00e1vel dependente"},
	{"IDK_NNET_MLP_SAVE_PREDICTED_VALUE_KEY",Integer.valueOf("83")},
	{"IDS_NNET_MLP_SAVE_PREDICTED_PROBABILITY","Salvar pseudoprobabilidade predita para cada vari\u00e1vel dependente"},
	{"IDK_NNET_MLP_SAVE_PREDICTED_PROBABILITY_KEY",Integer.valueOf("69")},
	// For check-boxes name selection
	{"IDS_NNET_MLP_SAVE_PREDICTED_VALUE_OR_CATEGORY","Valor ou categoria predita"},
	{"IDS_NNET_MLP_SAVE_PREDICTED_PROBABILITY_VALUE","Pseudoprobabilidade predita"},
	// For Dependent variable column.
	{"IDS_NNET_MLP_SAVE_DEPENDENT_VARIABLE","Vari\u00e1vel dependente"},
	// Label above radio box selection, also names table columns
	{"IDS_NNET_MLP_SAVE_SAVED_VARIABLE_NAME","Nome de vari\u00e1vel salva"},
	{"IDS_NNET_MLP_SAVE_SAVED_VARIABLE_NAMES","Nomes das vari\u00e1veis salvas"},
	{"IDS_NNET_MLP_SAVE_SAVED_VARIABLE_ROOT_NAME","Nome raiz das vari\u00e1veis salvas"},
	// Label above TextBox and column title in TextBox
	{"IDS_NNET_MLP_SAVE_CATEGORIES_TO_SAVE","Categorias a salvar"},
	// Radio button selection
	{"IDS_NNET_MLP_SAVE_AUTO_VARIABLE_NAME","Gerar nomes exclusivos automaticamente"},
	{"IDK_NNET_MLP_SAVE_AUTO_VARIABLE_NAME_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_SAVE_CUSTOM_VARIABLE_NAME","Nomes customizados"},
	{"IDK_NNET_MLP_SAVE_CUSTOM_VARIABLE_NAME_KEY",Integer.valueOf("67")},
	// Radio button text below
	{"IDS_NNET_MLP_SAVE_AUTO_VARIABLE_NAME_MESG","Selecione esta op\u00e7\u00e3o se deseja incluir um novo conjunto de vari\u00e1veis salvas no seu conjunto de dados toda vez que executar um modelo."},
	{"IDS_NNET_MLP_SAVE_CUSTOM_VARIABLE_NAME_MESG","Especificar nomes para as vari\u00e1veis. Se voc\u00ea selecionar esta op\u00e7\u00e3o, qualquer vari\u00e1vel existente com o mesmo nome ou nome raiz ser\u00e1 substitu\u00edda cada vez que voc\u00ea executar um modelo."},
	{"ERR_NNET_MLP_SAVE_WARNING_MESG1","Insira um nome de vari\u00e1vel v\u00e1lido."},
	{"ERR_NNET_MLP_SAVE_WARNING_MESG2","Insira um nome de vari\u00e1vel raiz v\u00e1lido do SPSS Statistics."},
	{"ERR_NNET_MLP_SAVE_WARNING_MESG3","Os nomes de vari\u00e1vel n\u00e3o podem exceder 64 caracteres.\n Insira um nome mais curto."},
	{"ERR_NNET_MLP_SAVE_WARNING_MESG4","O nome deve ser exclusivo"},
	{"ERR_NNET_MLP_SAVE_WARNING_MESG5","Insira o n\u00famero de categorias para o qual salvar pseudoprobabilidades preditas. O n\u00famero deve ser maior que 0."},
	{"IDS_NNET_MLP_EXPORT","Exportar"},
	{"IDS_NNET_MLP_EXPORT_TO_XML","Exportar estimativas de pondera\u00e7\u00e3o sin\u00e1ptica para o arquivo XML"},
	{"IDK_NNET_MLP_EXPORT_TO_XML_KEY",Integer.valueOf("88")},
	{"IDS_NNET_MLP_EXPORT_VARIBLE_AND_FILE_NAME","Nomes de arquivos e de vari\u00e1veis:"},
	{"IDK_NNET_MLP_EXPORT_VARIBLE_AND_FILE_NAME_KEY",Integer.valueOf("86")},
	{"IDS_NNET_MLP_EXPORT_FILE_NAME","Nome do arquivo"},
	{"IDS_BROWSE_3_DOT","Procurar..."},
	{"IDK_BROWSE_3_DOT_KEY",Integer.valueOf("66")},
	// Export File Dialog
	{"IDS_NNET_MLP_EXPORT_SAVE_DIALOG_TITLE","Perceptron Multicamada: salvar no arquivo de pseudoprobabilidade predita"},
	{"IDS_NNET_MLP_EXPORT_XML_FILE_FILTER","Linguagem de marca\u00e7\u00e3o extens\u00edvel (*.xml)"},
	{"IDS_NNET_MLP_EXPORT_XML_FILE_FILTER_EXTN",".xml"},
	// Warning dialog on Export Tab
	{"ERR_NNET_MLP_EXPORT_WARNING_MESG1","Insira um nome do arquivo para cada vari\u00e1vel dependente."},
	{"ERR_NNET_MLP_EXPORT_WARNING_MESG2","Os nomes de arquivos devem ser exclusivos."},
	// Options Tab
	{"IDS_NNET_MLP_OPTIONS","Op\u00e7\u00f5es"},
	{"IDS_NNET_MLP_USESR_MIISING_VALUES","Valores Omissos de Usu\u00e1rio"},
	{"IDS_NNET_MLP_USESR_MIISING_VALUES_SPECIFICATION","Especifique como tratar casos com valores omissos para o usu\u00e1rio sobre fatores e vari\u00e1veis dependentes categ\u00f3ricas."},
	{"IDS_NNET_MLP_USESR_MIISING_VALUES_EXCLUDE","Excluir"},
	{"IDK_NNET_MLP_USESR_MIISING_VALUES_EXCLUDE_KEY",Integer.valueOf("69")},
	{"IDS_NNET_MLP_USESR_MIISING_VALUES_INCLUDE","Incluir"},
	{"IDK_NNET_MLP_USESR_MIISING_VALUES_INCLUDE_KEY",Integer.valueOf("73")},
	{"IDS_NNET_MLP_USESR_MIISING_VALUES_MESG","Casos com valores omissos para o usu\u00e1rio em covari\u00e1veis ou vari\u00e1veis dependentes de escala sempre s\u00e3o exclu\u00eddos."},
	// Stopping rules
	{"IDS_NNET_MLP_STOPPING_RULE_LABEL","Regras de parada"},
	{"IDS_NNET_MLP_STOPPING_RULE_MESG","As regras de parada s\u00e3o testadas na seguinte ordem."},
	{"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_TITLE","M\u00e1ximo de per\u00edodos de treinamento"},
	{"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_AUTO","Calcular automaticamente"},
	{"IDK_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_AUTO_KEY",Integer.valueOf("84")},
	{"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_SPECIFY","Especifique o valor personalizado"},
	{"IDK_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_SPECIFY_KEY",Integer.valueOf("83")},
	{"IDS_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS","N\u00famero m\u00e1ximo de per\u00edodos:"},
	{"IDK_NNET_MLP_STOPPING_RULE_MAX_EPHOCHS_KEY",Integer.valueOf("88")},
	{"IDS_NNET_MLP_STOPPING_RULE_MAX_STEPS","M\u00e1ximo de etapas sem uma redu\u00e7\u00e3o no erro:"},
	{"IDK_NNET_MLP_STOPPING_RULE_MAX_STEPS_KEY",Integer.valueOf("77")},
	{"IDS_NNET_MLP_STOPPING_RULE_USE_DATA","Dados a serem usados para calcular o erro de predi\u00e7\u00e3o:"},
	{"IDK_NNET_MLP_STOPPING_RULE_USE_DATA_KEY",Integer.valueOf("68")},
	{"IDS_NNET_MLP_STOPPING_RULE_USE_DATA_AUTO","Escolha automaticamente"},
	{"IDK_NNET_MLP_STOPPING_RULE_USE_DATA_AUTO_KEY",Integer.valueOf("72")},
	{"IDS_NNET_MLP_STOPPING_RULE_USE_DATA_BOTH","Dados de treinamento e de teste"},
	{"IDK_NNET_MLP_STOPPING_RULE_USE_DATA_BOTH_KEY",Integer.valueOf("66")},
	{"IDS_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME","Tempo m\u00e1ximo de treinamento"},
	{"IDK_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME_KEY",Integer.valueOf("65")},
	{"IDS_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME_MINUTES","Minutos:"},
	{"IDK_NNET_MLP_STOPPING_RULE_MAX_TRAIN_TIME_MINUTES_KEY",Integer.valueOf("78")},
	{"IDS_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR","Mudan\u00e7a Relativa M\u00ednima no Erro de Treinamento:"},
	{"IDK_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR_KEY",Integer.valueOf("85")},
	{"IDS_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR_RATIO","Mudan\u00e7a Relativa M\u00ednima na Raz\u00e3o de Erro de Treinamento:"},
	{"IDK_NNET_MLP_STOPPING_RULE_MIN_TRAIN_ERROR_RATIO_KEY",Integer.valueOf("86")},
	{"IDS_NNET_MLP_MAX_CASES_STORED","M\u00e1ximo de casos para armazenar na mem\u00f3ria:"},
	{"IDK_NNET_MLP_MAX_CASES_STORED_KEY",Integer.valueOf("67")},
	{"ERR_NNET_MLP_OPTION_WARNING_MESG1","O n\u00famero m\u00e1ximo de etapas a serem conclu\u00eddas sem uma diminui\u00e7\u00e3o no erro. O n\u00famero deve ser maior que 0."},
	{"ERR_NNET_MLP_OPTION_WARNING_MESG2","O tempo de treinamento m\u00e1ximo em minutos deve ser superior a 0."},
	{"ERR_NNET_MLP_OPTION_WARNING_MESG3","O n\u00famero m\u00e1ximo de per\u00edodos deve ser superior a 0."},
	{"ERR_NNET_MLP_OPTION_WARNING_MESG4","A mudan\u00e7a relativa m\u00ednima no erro de treinamento deve ser superior a 0."},
	{"ERR_NNET_MLP_OPTION_WARNING_MESG5","A mudan\u00e7a relativa m\u00ednima na raz\u00e3o de erro de treinamento deve ser superior a 0."},
	{"ERR_NNET_MLP_OPTION_WARNING_MESG6","Especifique o n\u00famero m\u00e1ximo de casos para armazenar na mem\u00f3ria."},
	{"ERR_NNET_MLP_OPTION_WARNING_MESG7","O n\u00famero m\u00e1ximo de casos a armazenar na mem\u00f3ria deve ser de pelo menos 2."},
	{"IDS_NNET_MLP_RESET_BUTTON_LABELS", new String[] {"Todas as guias", "Guia atual", "Cancelar"}},
	// END MLP DLG RESOURCES

	// Start RBF RESOURCES
	{"IDS_NNET_RBF_TITLE","Fun\u00e7\u00e3o de base radial"},
	// Architecture Tab
	{"IDS_NNET_RBF_ARCH_NUM_UNITS_IN_HIDDEN_LAYER","N\u00famero de unidades na camada oculta"},
	{"IDS_NNET_RBF_ARCH_FIND_BEST_NUM_UNITS","Localizar o melhor n\u00famero de unidades dentro de um intervalo"},
	{"IDK_NNET_RBF_ARCH_FIND_BEST_NUM_UNITS_KEY",Integer.valueOf("70")},
	{"IDS_NNET_RBF_ARCH_RANGE","Amplitude"},
	{"IDS_NNET_RBF_ARCH_AUTO_COMPUTE_RANGE","Calcular intervalo automaticamente"},
	{"IDK_NNET_RBF_ARCH_AUTO_COMPUTE_RANGE_KEY",Integer.valueOf("65")},
	{"IDS_NNET_RBF_ARCH_SPECIFIED_RANGE","Usar um intervalo especificado"},
	{"IDK_NNET_RBF_ARCH_SPECIFIED_RANGE_KEY",Integer.valueOf("85")},
	{"IDS_NNET_RBF_ARCH_SPECIFIED_UNITS","Usar um n\u00famero de unidades especificado"},
	{"IDK_NNET_RBF_ARCH_SPECIFIED_UNITS_KEY",Integer.valueOf("83")},
	{"IDS_NNET_RBF_ARCH_MAX_RANGE","M\u00e1ximo:"},
	{"IDK_NNET_RBF_ARCH_MAX_RANGE_KEY",Integer.valueOf("88")},
	{"IDS_NNET_RBF_ARCH_MIN_RANGE","M\u00ednimo: "},
	{"IDK_NNET_RBF_ARCH_MIN_RANGE_KEY",Integer.valueOf("77")},
	{"IDS_NNET_RBF_ARCH_UNIT_NUMBER","N\u00famero:"},
	{"IDK_NNET_RBF_ARCH_UNIT_NUMBER_KEY",Integer.valueOf("66")},
	{"IDS_NNET_RBF_ARCH_ACTIVATION_FUNCTION","Fun\u00e7\u00e3o de ativa\u00e7\u00e3o para camada oculta"},
	{"IDS_NNET_RBF_ARCH_ACTIVATION_FUNCTION_NORMALIZED","Fun\u00e7\u00e3o de base radial normalizada"},
	{"IDK_NNET_RBF_ARCH_ACTIVATION_FUNCTION_NORMALIZED_KEY",Integer.valueOf("90")},
	{"IDS_NNET_RBF_ARCH_ACTIVATION_FUNCTION_ORDINARY","Fun\u00e7\u00e3o de base radial ordin\u00e1ria"},
	{"IDK_NNET_RBF_ARCH_ACTIVATION_FUNCTION_ORDINARY_KEY",Integer.valueOf("79")},
	{"IDS_NNET_RBF_ARCH_OVERLAP","Sobreposi\u00e7\u00e3o entre unidades ocultas"},
	{"IDS_NNET_RBF_ARCH_AUTO_OVERLAP","Calcular automaticamente o valor de sobreposi\u00e7\u00e3o para permitir"},
	{"IDK_NNET_RBF_ARCH_AUTO_OVERLAP_KEY",Integer.valueOf("84")},
	{"IDS_NNET_RBF_ARCH_SPECIFIED_OVERLAP","Permitir quantidade especificada de sobreposi\u00e7\u00e3o"},
	{"IDK_NNET_RBF_ARCH_SPECIFIED_OVERLAP_KEY",Integer.valueOf("87")},
	{"IDS_NNET_RBF_ARCH_OVERLAP_FACTOR","Fator de sobreposi\u00e7\u00e3o"},
	{"IDK_NNET_RBF_ARCH_OVERLAP_FACTOR_KEY",Integer.valueOf("86")},
	{"ERR_NNET_RBF_ARCH_WARNING_MESG1","Insira um n\u00famero inteiro positivo para o n\u00famero m\u00ednimo de unidades na camada oculta."},
	{"ERR_NNET_RBF_ARCH_WARNING_MESG2","Insira um n\u00famero inteiro positivo para o n\u00famero m\u00e1ximo de unidades na camada oculta.\nO n\u00famero m\u00e1ximo de unidades deve ser maior que o n\u00famero m\u00ednimo de unidades."},
	{"ERR_NNET_RBF_ARCH_WARNING_MESG3","Insira um n\u00famero inteiro positivo para o n\u00famero de unidades na camada oculta."},
	{"ERR_NNET_RBF_ARCH_WARNING_MESG4","Insira um n\u00famero positivo para o fator de sobreposi\u00e7\u00e3o."},

	//////////////////////////////////
	// Resources for Power Analysis //
	//////////////////////////////////

	// Common

	{"IDS_POWER_ANALYSIS_COMMON_TOOLTIP_DISPLAY_GRPBOX","Exibi\u00e7\u00e3o da dica de ferramenta"},
	{"IDS_POWER_ANALYSIS_COMMON_TEST_ASSUMPTIONS_GRPBOX","Suposi\u00e7\u00f5es de Teste"},

	{"IDS_POWER_ANALYSIS_COMMON_NONDIRECTIONAL_RADIO","An\u00e1lise n\u00e3o direcional ou de dois lados"},
	{"IDK_POWER_ANALYSIS_COMMON_NONDIRECTIONAL_RADIO_KEY",Integer.valueOf("78")},
	{"IDS_POWER_ANALYSIS_COMMON_DIRECTIONAL_RADIO","An\u00e1lise direcional ou de um lado"},
	{"IDK_POWER_ANALYSIS_COMMON_DIRECTIONAL_RADIO_KEY",Integer.valueOf("68")},
	{"IDS_POWER_ANALYSIS_COMMON_TEST_DIRECTION_LABEL","Dire\u00e7\u00e3o do teste"},

	{"IDS_POWER_ANALYSIS_COMMON_CRITERIA_SIG_LEVEL","N\u00edvel de signific\u00e2ncia:"},
	{"IDK_POWER_ANALYSIS_COMMON_CRITERIA_SIG_LEVEL_KEY",Integer.valueOf("83")},
	{"IDS_POWER_ANALYSIS_COMMON_CRITERIA","Crit\u00e9rios"},

	{"IDK_POWER_ANALYSIS_COMMON_CRITERIA_KEY",Integer.valueOf("67")},

	{"IDS_POWER_ANALYSIS_COMMON_CONTRAST","Contraste"},
	{"IDK_POWER_ANALYSIS_COMMON_CONTRAST_KEY",Integer.valueOf("79")},

	{"IDS_POWER_ANALYSIS_COMMON_PLOT","Gr\u00e1fico"},
	{"IDK_POWER_ANALYSIS_COMMON_PLOT_KEY",Integer.valueOf("76")},

	// Power Analysis dialogs

	{"IDS_POWER_ANALYSIS_ANOVA_TITLE","An\u00e1lise de energia de ANOVA unidirecional"},

	{"IDS_POWER_ANALYSIS_ANOVA_POOLED_POP_STDDEV_LABEL","Desvio padr\u00e3o da popula\u00e7\u00e3o em conjunto"},
	{"IDK_POWER_ANALYSIS_ANOVA_POOLED_POP_STDDEV_LABEL_KEY",Integer.valueOf("85")},

	{"IDS_POWER_ANALYSIS_ANOVA_GROUP_ADD","Incluir"},
	{"IDK_POWER_ANALYSIS_ANOVA_GROUP_ADD_KEY",Integer.valueOf("65")},
	{"IDS_POWER_ANALYSIS_ANOVA_GROUP_DELETE","Excluir"},
	{"IDK_POWER_ANALYSIS_ANOVA_GROUP_DELETE_KEY",Integer.valueOf("68")},
	{"IDS_POWER_ANALYSIS_ANOVA_GROUP_MEANS","M\u00e9tidas de grupo"},
	{"IDS_POWER_ANALYSIS_ANOVA_GROUP_SIZES","Tamanhos de grupo"},
	{"IDS_POWER_ANALYSIS_ANOVA_GROUP_SIZES_ERROR","O valor de entrada deve ser um n\u00famero maior ou igual a 2"},
	{"IDS_POWER_ANALYSIS_MODEL_RESET_EFFECTS_PLOT","Houve uma mudan\u00e7a no modelo, ser\u00e1 necess\u00e1rio especificar novamente algumas das entradas de plot"},
	{"IDS_POWER_ANALYSIS_MODEL_RESET_EFFECTS_CONTRAST","Houve uma mudan\u00e7a no modelo, ser\u00e1 necess\u00e1rio especificar novamente algumas das entradas de contraste"},

	{"IDS_POWER_ANALYSIS_MODEL_RESET_EFFECTS_BOTH","Houve uma mudan\u00e7a no modelo, ser\u00e1 necess\u00e1rio especificar novamente algumas das entradas de plot e de contraste"},
	{"IDS_POWER_ANALYSIS_ANOVA_TOTAL_SAMPLE_SIZE","Tamanho total da amostra: {0}"},
	{"IDS_POWER_ANALYSIS_ANOVA_TOTAL_SAMPLE_SIZE_EXCEED_MAX","Erro: o tamanho total da amostra n\u00e3o pode exceder 2.147.483.647"},

	{"IDS_POWER_ANALYSIS_ANOVA_GROUP_SIZE_ERROR","O valor de tamanho do grupo deve ser um n\u00famero maior que 1."},

	{"IDS_POWER_ANALYSIS_ANOVA_TOTAL_SAMPLE_SIZE_WARNING","\u00c9 necess\u00e1rio um m\u00ednimo de dois grupos"},

	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_CONTRAST_TEST_GRPBOX","Teste de contraste"},

	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_TEST_LINEAR_CHECK","Testar com contraste linear"},
	{"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_TEST_LINEAR_CHECK_KEY",Integer.valueOf("84")},
	{"IDS_POWER_ANALYSIS_ANOVA_TABLE_LABEL","Coeficientes"},
	{"IDK_POWER_ANALYSIS_ANOVA_TABLE_LABEL_KEY",Integer.valueOf("67")},

	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_VALUES","Valores"},

	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_TOTAL","Total do coeficiente: {0}"},
	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_TOTAL_WARNING","O total deve resultar em 0"},
	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_ALL_ZERO_WARNING","Todos os valores de coeficiente de teste n\u00e3o podem ser zero"},

	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_COEFFICIENT_TOTAL_ERROR","Todos os campos devem ser preenchidos e os coeficientes devem totalizar 0 para formular um contraste v\u00e1lido."},

	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_PAIRWISE_GRPBOX","Diferen\u00e7as por pares"},
	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_ESTIMATE_POWER_CHECK","Estimar o poder de teste para diferen\u00e7as por pares"},
	{"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_ESTIMATE_POWER_CHECK_KEY",Integer.valueOf("69")}, // E
	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_ADJUST_SIGNIFICANCE_LABEL","Ajustar o n\u00edvel de signific\u00e2ncia por"},
	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_BONFFERONI_RADIO","Corre\u00e7\u00e3o de Bonferroni"},
	{"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_BONFFERONI_RADIO_KEY",Integer.valueOf("66")},
	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_SIDAK_RADIO","corre\u00e7\u00e3o Sidak"},
	{"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_SIDAK_RADIO_KEY",Integer.valueOf("83")},
	{"IDS_POWER_ANALYSIS_ANOVA_CONTRAST_LSD_RADIO","Least significant difference (LSD)"},
	{"IDK_POWER_ANALYSIS_ANOVA_CONTRAST_LSD_RADIO_KEY",Integer.valueOf("76")}, // L
	// ANOVA Plot
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_TWO_DIM_GRPBOX","Gr\u00e1fico bidimensional"},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_CHECK","Estimativa de pot\u00eancia versus tamanho total da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_CHECK_KEY",Integer.valueOf("77")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_CHECK","Estimativa de pot\u00eancia versus tamanho da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_CHECK_KEY",Integer.valueOf("77")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_CHECK","Estimativa de pot\u00eancia versus raz\u00e3o de tamanho da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_CHECK_KEY",Integer.valueOf("77")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_RANGE_CHECK","Intervalo de tamanho total da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_SAMPLE_SIZE_RANGE_CHECK_KEY",Integer.valueOf("70")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_RANGE_CHECK","Intervalo de tamanho da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_SAMPLE_SIZE_RANGE_CHECK_KEY",Integer.valueOf("70")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_RANGE_CHECK","Intervalo de raz\u00e3o de tamanho da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_SAMPLE_SIZE_RANGE_CHECK_KEY",Integer.valueOf("70")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_CHECK","Estimativa de pot\u00eancia versus desvio padr\u00e3o agrupado"},

	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_CHECK_KEY",Integer.valueOf("84")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_CHECK","Estimativa de pot\u00eancia versus tamanho do efeito"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_CHECK_KEY",Integer.valueOf("84")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_CHECK","Estimativa de pot\u00eancia versus tamanho do efeito (ou diferen\u00e7a m\u00e9dia)"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_CHECK_KEY",Integer.valueOf("84")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_RANGE_CHECK","Intervalo de desvio padr\u00e3o agrupado"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_2D_EFFECT_SIZE_RANGE_CHECK_KEY",Integer.valueOf("65")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_RANGE_CHECK","Intervalo de tamanho do efeito"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_2D_EFFECT_SIZE_RANGE_CHECK_KEY",Integer.valueOf("65")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_RANGE_CHECK","Intervalo de tamanho do efeito (ou diferen\u00e7a m\u00e9dia)"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_RANGE_CHECK_KEY",Integer.valueOf("65")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_2D_EFFECT_SIZE_INFO","A diferen\u00e7a m\u00e9dia ser\u00e1 usada se as vari\u00e2ncias de grupos n\u00e3o forem iguais"},
	{"IDS_SAMPLE_SIZE_2D_LOWER_BOUND","Limite inferior"},
	{"IDK_SAMPLE_SIZE_2D_LOWER_BOUND_KEY",Integer.valueOf("76")},
	{"IDS_SAMPLE_SIZE_2D_UPPER_BOUND","Limite superior"},
	{"IDK_SAMPLE_SIZE_2D_UPPER_BOUND_KEY",Integer.valueOf("85")},
	{"IDS_EFFECTS_SIZE_2D_LOWER_BOUND","Limite inferior"},
	{"IDK_EFFECTS_SIZE_2D_LOWER_BOUND_KEY",Integer.valueOf("79")},
	{"IDS_EFFECTS_SIZE_2D_UPPER_BOUND","Limite superior"},
	{"IDK_EFFECTS_SIZE_2D_UPPER_BOUND_KEY",Integer.valueOf("80")},

	{"IDS_SAMPLE_SIZE_3D_LOWER_BOUND","Limite inferior"},
	{"IDK_SAMPLE_SIZE_3D_LOWER_BOUND_KEY",Integer.valueOf("87")},
	{"IDS_SAMPLE_SIZE_3D_UPPER_BOUND","Limite superior"},
	{"IDK_SAMPLE_SIZE_3D_UPPER_BOUND_KEY",Integer.valueOf("69")},
	{"IDS_EFFECTS_SIZE_3D_LOWER_BOUND","Limite inferior"},
	{"IDK_EFFECTS_SIZE_3D_LOWER_BOUND_KEY",Integer.valueOf("66")},
	{"IDS_EFFECTS_SIZE_3D_UPPER_BOUND","Limite superior"},
	{"IDK_EFFECTS_SIZE_3D_UPPER_BOUND_KEY",Integer.valueOf("78")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_THREE_DIM_GRPBOX","Gr\u00e1fico tridimensional"},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_POWER_ESTIMATION_CHECK","Estimativa de pot\u00eancia versus"},

	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_POWER_ESTIMATION_CHECK_KEY",Integer.valueOf("83")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_X_RADIO","Desvio padr\u00e3o agrupado no eixo X e tamanho total da amostra no eixo Y"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_X_RADIO_KEY",Integer.valueOf("88")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_Y_RADIO","Desvio padr\u00e3o agrupado no eixo Y e tamanho total da amostra no eixo X"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_MAJOR_Y_RADIO_KEY",Integer.valueOf("89")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_X_RADIO","Tamanho do efeito no eixo X e tamanho da amostra no eixo Y"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_X_RADIO_KEY",Integer.valueOf("88")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_Y_RADIO","Tamanho do efeito no eixo Y e tamanho da amostra no eixo X"},

	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_MAJOR_Y_RADIO_KEY",Integer.valueOf("89")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_X_RADIO","Tamanho do efeito (ou diferen\u00e7a m\u00e9dia) no eixo X e raz\u00e3o do tamanho da amostra no eixo Y"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_X_RADIO_KEY",Integer.valueOf("88")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_Y_RADIO","Tamanho do efeito (ou diferen\u00e7a m\u00e9dia) no eixo Y e raz\u00e3o do tamanho da amostra no eixo X"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_MAJOR_Y_RADIO_KEY",Integer.valueOf("89")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_VERTICAL_ROTATION","Rota\u00e7\u00e3o vertical"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_VERTICAL_ROTATION_KEY",Integer.valueOf("86")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_DEGREES","graus"},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_HORIZONTAL_ROTATION","Rota\u00e7\u00e3o horizontal"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_HORIZONTAL_ROTATION_KEY",Integer.valueOf("72")},

	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_SAMPLE_SIZE_RANGE_CHECK","Intervalo de tamanho total da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_SAMPLE_SIZE_RANGE_CHECK_KEY",Integer.valueOf("90")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_SAMPLE_SIZE_RANGE_CHECK","Intervalo de tamanho da amostra"},

	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_SAMPLE_SIZE_RANGE_CHECK_KEY",Integer.valueOf("90")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_SAMPLE_SIZE_RANGE_CHECK","Intervalo de raz\u00e3o de tamanho da amostra"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_SAMPLE_SIZE_RANGE_CHECK_KEY",Integer.valueOf("90")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_EFFECT_SIZE_RANGE_CHECK","Intervalo de desvio padr\u00e3o agrupado"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ANOVA_3D_EFFECT_SIZE_RANGE_CHECK_KEY",Integer.valueOf("82")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_EFFECT_SIZE_RANGE_CHECK","Intervalo de tamanho do efeito"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_ONE_PAIRED_3D_EFFECT_SIZE_RANGE_CHECK_KEY",Integer.valueOf("82")},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_EFFECT_SIZE_RANGE_CHECK","Intervalo de tamanho do efeito (ou diferen\u00e7a m\u00e9dia)"},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_INDEPENDENT_3D_EFFECT_SIZE_RANGE_CHECK_KEY",Integer.valueOf("82")},
	{"IDS_POWER_ANALYSIS_PAIRED_SAMPLE_TTTEST_TITLE","An\u00e1lise de energia de teste T de amostras emparelhadas"},
	{"IDS_POWER_ANALYSIS_ANOVA_PLOT_COMMON_DISPLAY_TOOLTIPS_CHECK","Exibir dicas de ferramentas no diagrama quando o cursor do mouse passar sobre uma curva do gr\u00e1fico."},
	{"IDK_POWER_ANALYSIS_ANOVA_PLOT_COMMON_DISPLAY_TOOLTIPS_CHECK_KEY",Integer.valueOf("68")},

	{"IDS_POWER_ANALYSIS_LOWER_GREATER_ERROR","O limite inferior deve ser um n\u00famero maior que {0}."},
	{"IDS_POWER_ANALYSIS_LOWER_GREATER_EQUAL_ERROR","O limite inferior deve ser um n\u00famero maior ou igual a {0}."},
	{"IDS_POWER_ANALYSIS_UPPER_LESS_ERROR","O limite superior deve ser menor que {0}."},
	{"IDS_POWER_ANALYSIS_UPPER_LESS_EQUAL_ERROR","O limite superior deve ser menor ou igual a {0}."},
	{"IDS_POWER_ANALYSIS_INPUT_RANGE_ERROR","O valor de entrada deve ser um n\u00famero entre {0} e {1}."},
	{"IDS_POWER_ANALYSIS_INPUT_LOWER_GREATER_THAN_UPPER_ERROR","O valor do intervalo superior deve ser maior que o valor do intervalo inferior."},

	// Power Analysis Two Sample Test Dialog
	{"IDS_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_ONE_EDIT","Tamanho da amostra para o grupo 1:"},
		{"IDK_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_ONE_EDIT_KEY",Integer.valueOf("83")},
		{"IDS_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_TWO_EDIT","e grupo 2:"},
		{"IDK_POWER_ANALYSIS_INDEPENDENT_SAMPLE_SIZE_GROUP_TWO_EDIT_KEY",Integer.valueOf("65")},

		{"IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_DIFF_RB","Diferen\u00e7a m\u00e9dia de popula\u00e7\u00e3o"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_DIFF_RB_KEY",Integer.valueOf("85")},
	{"IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_ONE_RB","Popula\u00e7\u00e3o m\u00e9dia para o grupo 1:"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_ONE_RB_KEY",Integer.valueOf("79")},
	{"IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL","e grupo 2:"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL_KEY",Integer.valueOf("78")}, // N
	{"IDS_POWER_ANALYSIS_INDEPENDENT_POPULATION_STD_DEVIATIONS_ARE_LABEL","Desvios padr\u00e3o da popula\u00e7\u00e3o s\u00e3o"},
	{"IDS_POWER_ANALYSIS_INDEPENDENT_EQUAL_FOR_TWO_GROUPS_RB","Igual para dois grupos"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_EQUAL_FOR_TWO_GROUPS_RB_KEY",Integer.valueOf("69")}, // E
	{"IDS_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_LABEL","Desvio padr\u00e3o agrupado:"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_LABEL_KEY",Integer.valueOf("73")},
	{"IDS_POWER_ANALYSIS_INDEPENDENT_NOT_EQUAL_FOR_TWO_GROUPS_RB","N\u00e3o \u00e9 igual para dois grupos"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_NOT_EQUAL_FOR_TWO_GROUPS_RB_KEY",Integer.valueOf("78")},
	{"IDS_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_ONE_LABEL","Desvio padr\u00e3o para o grupo 1:"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_ONE_LABEL_KEY",Integer.valueOf("68")},
	{"IDS_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_TWO_LABEL","e grupo 2:"},
	{"IDK_POWER_ANALYSIS_INDEPENDENT_POOLED_STD_DEVIATION_GROUP_TWO_LABEL_KEY",Integer.valueOf("71")},
	{"IDS_POWER_ANALYSIS_INDEPENDENT_SAMPLE_TTTEST_TITLE","An\u00e1lise de energia de teste T de amostras independentes"},

	{"IDS_POWER_ANALYSIS_INDEPENDENT_DUPLICATE_STD_DEVIATIONS_ERROR","Dois valores de desvio padr\u00e3o n\u00e3o podem ser iguais."},

	{"IDS_POWER_ANALYSIS_RELATED_SAMPLE_TTTEST_TITLE","An\u00e1lise de energia de teste T de amostras emparelhadas"},
	{"IDS_POWER_ANALYSIS_RELATED_SAMPLE_SIZE","Tamanho da amostra:"},
	{"IDK_POWER_ANALYSIS_RELATED_SAMPLE_SIZE_KEY",Integer.valueOf("83")},
	{"IDS_POWER_ANALYSIS_RELATED_SAMPLE_SIZE_PAIRS_LABEL","pares"},
	{"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEAN_DIFF_RB","Diferen\u00e7a m\u00e9dia de popula\u00e7\u00e3o"},
	{"IDK_POWER_ANALYSIS_RELATED_POPULATION_MEAN_DIFF_RB_KEY",Integer.valueOf("85")},
	{"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_ONE_RB","Popula\u00e7\u00e3o m\u00e9dia para o grupo 1:"},
	{"IDK_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_ONE_RB_KEY",Integer.valueOf("77")},

	{"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL","e grupo 2:"},
	{"IDK_POWER_ANALYSIS_RELATED_POPULATION_MEAN_FOR_GROUP_TWO_FIELD_LABEL_KEY",Integer.valueOf("71")},
	{"IDS_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_MEAN_DIFF_RB","Desvio padr\u00e3o de preenchimento para a diferen\u00e7a m\u00e9dia:"},
	{"IDK_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_MEAN_DIFF_RB_KEY",Integer.valueOf("86")},

	{"IDS_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_GROUP_ONE_RB","Desvio padr\u00e3o de preenchimento para o grupo 1:"},
	{"IDK_POWER_ANALYSIS_RELATED_POPULATION_STD_DEV_GROUP_ONE_RB_KEY",Integer.valueOf("68")},
	{"IDS_POWER_ANALYSIS_RELATED_POOLED_STD_DEVIATION_GROUP_TWO_LABEL","e grupo 2:"},
	{"IDK_POWER_ANALYSIS_RELATED_POOLED_STD_DEVIATION_GROUP_TWO_LABEL_KEY",Integer.valueOf("79")},

	{"IDS_POWER_ANALYSIS_RELATED_PEARSON_LABEL","Coeficiente de correla\u00e7\u00e3o do momento do produto Pearson:"},
	{"IDK_POWER_ANALYSIS_RELATED_PEARSON_LABEL_KEY",Integer.valueOf("69")},
	{"IDS_POWER_ANALYSIS_RELATED_POPULATION_STD_DEVIATIONS_GRPBOX","Desvio padr\u00e3o"},
	{"IDS_POWER_ANALYSIS_RELATED_POPULATION_MEANS_GRPBOX","M\u00e9dia"},

	{"IDS_POWER_ANALYSIS_RELATED_INVALID_PEARSON_ERROR","O coeficiente de correla\u00e7\u00e3o n\u00e3o pode ser zero."},
	{"IDS_POWER_ANALYSIS_RELATED_INVALID_PEARSON_ERROR1","Se o desvio padr\u00e3o de preenchimento para o grupo 1 for igual ao valor para o grupo 2, o coeficiente de correla\u00e7\u00e3o n\u00e3o poder\u00e1 ser 1."},
	// Power Analysis Single Sample T Test
	{"IDS_POWER_ANALYSIS_ONE_SAMPLE_TTTEST_TITLE","An\u00e1lise de energia de teste T de uma amostra"},
	{"IDS_POWER_ANALYSIS_ONE_SAMPLE_SAMPLE_SIZE","Tamanho da amostra:"},
	{"IDK_POWER_ANALYSIS_ONE_SAMPLE_SAMPLE_SIZE_KEY",Integer.valueOf("83")},
	{"IDS_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_STD_DEV","Desvio padr\u00e3o de preenchimento:"},
	{"IDK_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_STD_DEV_KEY",Integer.valueOf("85")},
	{"IDS_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_MEAN","M\u00e9dia de preenchimento:"},
	{"IDK_POWER_ANALYSIS_ONE_SAMPLE_POPULATION_MEAN_KEY",Integer.valueOf("77")},
	{"IDS_POWER_ANALYSIS_ONE_SAMPLE_HYPOTHESIZED_VALUE","Valor hipot\u00e9tico:"},
	{"IDK_POWER_ANALYSIS_ONE_SAMPLE_HYPOTHESIZED_VALUE_KEY",Integer.valueOf("72")},
	};

	/**
	 * This is a classpath resource path, not a file-system path. It has no leading slash and ends
	 * with '/', so a caller can append a bare file name directly, for example "x.png" gives
	 * ".../res/images/x.png". A name in this form is what ClassLoader.getResource expects. Passed
	 * unchanged to Class.getResource, it would be resolved relative to the calling class's package
	 * instead.
	 */
	private static final String IMAGES_DIR = "com/qualara/java_client/ui/dialogs/adv_stats/res/images/";

	/**
	 * Because the method is static, it is bound to this class at compile time. No locale subclass
	 * can override it, and the result does not depend on which bundle getBundle actually selected.
	 */
	public static String getImageFolder() {
		// This hands back the shared constant itself. Every call returns the same String, which
		// carries the trailing '/' that name concatenation relies on.
		return IMAGES_DIR;
	}


	/**
	 * This gives the base name to pass to ResourceBundle.getBundle, which then appends locale
	 * suffixes. With a pt_BR locale the search reaches this class. With another locale, it tries
	 * that locale's own suffixed names and falls back along the usual candidate chain down to the
	 * bare base name.
	 */
	public static String getDefaultResourceBundleName() {
		// The string is a fully qualified binary class name, using dots and no ".class" suffix, as
		// getBundle requires. It must stay equal to this class's package plus the prefix before
		// "_pt_BR". Otherwise getBundle would never pick this bundle for that locale.
		return "com.qualara.java_client.ui.dialogs.adv_stats.res.AdvStatsResBundle";
	}


	/**
	 * ListResourceBundle calls this when it first builds its lookup map and caches that map for
	 * later lookups. The table is therefore read once per bundle instance rather than on each
	 * getString call.
	 */
	@Override
	public Object[][] getContents() {
		// This returns the same static array on every call rather than a copy. Any code that
		// mutates the array or its rows would change what every later-created bundle of this class
		// sees.
		return contents;
	}

}
