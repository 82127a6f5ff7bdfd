/*
 * Looks up user-interface text by key in a fixed three-language table and fills in numbered
 * placeholders. A caller passes a key to get, which asks lang for the current display language and
 * returns the matching column; lang reduces the locale preference to en, zh or ja. The format
 * method first calls get and then substitutes {0}, {1}, ... with its arguments. The table is built
 * once when the class is initialised and never changes. The language is read again on every
 * lookup, so a changed preference takes effect on the next string without any reset or reload of
 * this class.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.eclipse.Preferences;

import java.util.Locale;
import java.util.Map;

/**
 * The strings of the Eclipse UI in English, Chinese and Japanese. The language
 * is taken from {@link Preferences#locale()} each time a string is asked for.
 */
public final class Texts {

    // Each entry holds the English, Chinese and Japanese text, in that order.
    private static final Map<String, String[]> TABLE = Map.ofEntries(
            // Columns and detail-pane labels.
            Map.entry("severity", new String[]{"Severity", "严重性", "重大度"}),
            Map.entry("sev.ERROR", new String[]{"Error", "错误", "エラー"}),
            Map.entry("sev.WARNING", new String[]{"Warning", "警告", "警告"}),
            Map.entry("sev.INFO", new String[]{"Info", "信息", "情報"}),
            Map.entry("prio.HIGH", new String[]{"High", "高", "高"}),
            Map.entry("prio.MEDIUM", new String[]{"Medium", "中", "中"}),
            Map.entry("prio.LOW", new String[]{"Low", "低", "低"}),
            Map.entry("count", new String[]{"{0} findings", "警告 {0} 条", "指摘 {0} 件"}),
            Map.entry("countDetail", new String[]{"{0} ({1})", "{0}（{1}）", "{0}（{1}）"}),
            Map.entry("listSeparator", new String[]{", ", "，", "、"}),
            Map.entry("priority", new String[]{"Priority", "复核优先级", "確認優先度"}),
            Map.entry("rule", new String[]{"Rule", "规则", "ルール"}),
            Map.entry("location", new String[]{"Location", "位置", "位置"}),
            Map.entry("summary", new String[]{"Summary", "说明", "概要"}),
            Map.entry("resolved.title", new String[]{
                    "Resolved since the older revision ({0})",
                    "相对旧修订已消失的风险（{0}）",
                    "旧リビジョンから解消したリスク（{0}）"}),
            Map.entry("resolved.rules", new String[]{"Rules", "规则", "ルール"}),
            Map.entry("resolved.location", new String[]{
                    "Location (older revision)", "位置（旧修订）", "位置（旧リビジョン）"}),
            Map.entry("resolved.details", new String[]{
                    "The older revision had this risk; the reviewed code no longer has it."
                            + " Lines are those of the older revision.",
                    "旧修订中有这个风险，审查的代码中已不再有。行号为旧修订中的行号。",
                    "旧リビジョンにあったこのリスクは、レビューしたコードにはもうありません。"
                            + "行番号は旧リビジョンのものです。"}),
            Map.entry("project", new String[]{"Project", "项目", "プロジェクト"}),
            Map.entry("status", new String[]{"Status", "状态", "状態"}),
            Map.entry("quality", new String[]{"Analysis quality", "分析质量", "解析品質"}),
            Map.entry("callers", new String[]{"Direct callers", "直接调用者", "直接の呼び出し元"}),
            Map.entry("suppressJavaOnly", new String[]{
                    "Suppression comments are only supported in Java files; use"
                            + " .lorlato/suppressions.yaml for this file.",
                    "只有 Java 文件支持抑制注释；此文件请使用 .lorlato/suppressions.yaml。",
                    "抑制コメントは Java ファイルのみ対応です。このファイルには"
                            + " .lorlato/suppressions.yaml を使用してください。"}),
            Map.entry("stale", new String[]{
                    "STALE: content or engine changed after this review",
                    "已过期：审查后内容或引擎已变化",
                    "古い結果：レビュー後に内容またはエンジンが変化しました"}),
            Map.entry("noRisk", new String[]{
                    "The applicable checks found no risk.",
                    "本次适用检查未发现风险。",
                    "今回の適用チェックではリスクは見つかりませんでした。"}),
            Map.entry("incomplete", new String[]{
                    "Not every applicable check completed; no findings does not mean no risk.",
                    "并非所有适用检查都已完成；没有警告不代表没有风险。",
                    "すべての適用チェックが完了していません。指摘なしはリスクなしを意味しません。"}),
            Map.entry("reviewProject", new String[]{
                    "Review project", "审查项目", "プロジェクトをレビュー"}),
            Map.entry("reviewSvn", new String[]{
                    "Review SVN local changes", "审查 SVN 本地修改", "SVN ローカル変更をレビュー"}),
            Map.entry("viewNoResult", new String[]{
                    "{0} has not been reviewed in this Eclipse session: press Review project"
                            + " or Review SVN local changes.",
                    "本次 Eclipse 会话中还没有审查过 {0}：请按“审查项目”或“审查 SVN 本地修改”。",
                    "この Eclipse セッションでは {0} をまだレビューしていません。"
                            + "「プロジェクトをレビュー」または「SVN ローカル変更をレビュー」を押してください。"}),
            Map.entry("viewNoProjects", new String[]{
                    "Open a project in the workspace to review it.",
                    "在工作区中打开一个工程即可审查。",
                    "ワークスペースでプロジェクトを開くとレビューできます。"}),
            Map.entry("viewReviewing", new String[]{
                    "Reviewing {0}... (progress in the Progress view)",
                    "正在审查 {0}……（进度见“进度”视图）",
                    "{0} をレビュー中...（進捗は「進捗」ビュー）"}),
            Map.entry("viewFailed", new String[]{
                    "The last review gave no result: {0}",
                    "上一次审查没有得到结果：{0}",
                    "前回のレビューは結果を返しませんでした：{0}"}),
            Map.entry("reviewFailed", new String[]{
                    "LorlaTo could not review {0}: {1}",
                    "LorlaTo 无法审查 {0}：{1}",
                    "LorlaTo は {0} をレビューできませんでした：{1}"}),
            Map.entry("reviewCancelled", new String[]{
                    "cancelled", "已取消", "キャンセルされました"}),
            Map.entry("engineOutOfMemory", new String[]{
                    "The engine ran out of memory: raise Memory (MB) in Preferences >"
                            + " LorlaTo > Details (now {0} MB).",
                    "引擎内存不足：请在 Preferences > LorlaTo > 详细设置 中调大"
                            + "“内存（MB）”（当前 {0} MB）。",
                    "エンジンのメモリが不足しました。Preferences > LorlaTo > 詳細設定"
                            + " の「メモリ（MB）」を増やしてください（現在 {0} MB）。"}),
            Map.entry("clear", new String[]{
                    "Clear markers", "清除标记", "マーカーを消去"}),
            Map.entry("refresh", new String[]{
                    "Refresh", "刷新", "更新"}),
            Map.entry("suppress", new String[]{
                    "Insert suppression comment...", "插入抑制注释...", "抑制コメントを挿入..."}),
            Map.entry("feedback", new String[]{
                    "Record feedback...", "记录反馈...", "フィードバックを記録..."}),
            Map.entry("copyFingerprint", new String[]{
                    "Copy fingerprint", "复制指纹", "フィンガープリントをコピー"}),
            Map.entry("reason", new String[]{
                    "Reason (required)", "原因（必填）", "理由（必須）"}),
            Map.entry("until", new String[]{
                    "Expires (yyyy-mm-dd, optional)", "到期日（yyyy-mm-dd，可选）",
                    "期限（yyyy-mm-dd、任意）"}),
            Map.entry("import", new String[]{
                    "Import rule package...", "导入规则包...", "ルールパッケージをインポート..."}),
            Map.entry("validate", new String[]{
                    "Validate rule package...", "验证规则包...", "ルールパッケージを検証..."}),
            Map.entry("rollback", new String[]{
                    "Roll back", "回滚", "ロールバック"}),
            Map.entry("enabled", new String[]{"Enabled", "启用", "有効"}),
            Map.entry("package", new String[]{"Package", "规则包", "パッケージ"}),
            Map.entry("detector", new String[]{"Detector", "检测器", "検出器"}),
            Map.entry("engineError", new String[]{
                    "LorlaTo engine", "LorlaTo 引擎", "LorlaTo エンジン"}),
            Map.entry("reviewing", new String[]{
                    "LorlaTo: reviewing {0}",
                    "LorlaTo：正在审查 {0}",
                    "LorlaTo：{0} をレビュー中"}),
            // Review progress steps.
            Map.entry("phaseOpen", new String[]{
                    "Reading the project settings", "读取工程设置", "プロジェクト設定を読み込み中"}),
            Map.entry("phaseSvnStatus", new String[]{
                    "Reading the SVN local changes with Subclipse",
                    "通过 Subclipse 读取 SVN 本地修改",
                    "Subclipse で SVN のローカル変更を読み込み中"}),
            Map.entry("phaseSnapshot", new String[]{
                    "Reading files", "读取文件", "ファイルを読み込み中"}),
            Map.entry("phaseAnalyze", new String[]{
                    "Analysing {0} files", "分析 {0} 个文件", "{0} ファイルを解析中"}),
            Map.entry("phaseRules", new String[]{
                    "Running rules: {0} of {1} files",
                    "执行规则：{0}/{1} 个文件",
                    "ルールを実行中：{0}/{1} ファイル"}),
            Map.entry("phaseMarkers", new String[]{
                    "Updating markers", "更新标记", "マーカーを更新中"}),
            // Preference page strings.
            Map.entry("prefMainDescription", new String[]{
                    "Java, XHTML and MyBatis mapper XML code review — general settings",
                    "Java／XHTML／MyBatis Mapper XML 代码审查 — 常规设置",
                    "Java／XHTML／MyBatis Mapper XML コードレビュー — 一般設定"}),
            Map.entry("prefLevels", new String[]{
                    "Quick settings", "快速设置", "クイック設定"}),
            Map.entry("level.quick", new String[]{
                    "Quick", "快速", "高速"}),
            Map.entry("level.standard", new String[]{
                    "Standard", "标准", "標準"}),
            Map.entry("level.thorough", new String[]{
                    "Thorough", "彻底", "徹底"}),
            Map.entry("level.custom", new String[]{
                    "Custom", "自定义", "カスタム"}),
            Map.entry("level.recommended", new String[]{
                    "Recommended", "推荐", "推奨"}),
            Map.entry("level.quick.tagline", new String[]{
                    "Light and fast: general rules only",
                    "轻快：只用常规规则",
                    "軽くて速い：一般ルールのみ"}),
            Map.entry("level.standard.tagline", new String[]{
                    "Every rule group, for everyday work",
                    "全部规则组，适合日常开发",
                    "全ルールグループ。日常の開発向け"}),
            Map.entry("level.thorough.tagline", new String[]{
                    "Large saves and unsaved edits too",
                    "含大批量保存与未保存修改",
                    "大量の保存・未保存の変更も対象"}),
            Map.entry("level.custom.tagline", new String[]{
                    "Values set on the Details page",
                    "在详细设置中调整的值",
                    "詳細設定で調整した値"}),
            Map.entry("level.saveMax", new String[]{
                    "files reviewed per save, at most",
                    "每次保存最多审查的文件数",
                    "保存ごとにレビューする最大ファイル数"}),
            Map.entry("level.saveOff", new String[]{
                    "no review on save", "保存时不审查", "保存時にレビューしない"}),
            Map.entry("level.details", new String[]{
                    "• Rules: {0}\n• Manual review: {1}",
                    "• 规则：{0}\n• 手动审查：{1}",
                    "• ルール：{0}\n• 手動レビュー：{1}"}),
            Map.entry("level.savedOnly", new String[]{
                    "saved files", "只审查已保存的内容", "保存済みの内容のみ"}),
            Map.entry("level.unsaved", new String[]{
                    "with unsaved edits", "包含未保存的修改", "未保存の変更も含む"}),
            Map.entry("level.noRules", new String[]{
                    "none", "无", "なし"}),
            Map.entry("level.separator", new String[]{
                    ", ", "、", "、"}),
            Map.entry("level.current", new String[]{
                    "Current: {0}", "当前：{0}", "現在：{0}"}),
            Map.entry("prefOpenDetails", new String[]{
                    "<a>Details...</a>", "<a>详细设置...</a>",
                    "<a>詳細設定...</a>"}),
            Map.entry("prefGroups", new String[]{
                    "Rule groups", "规则组", "ルールグループ"}),
            Map.entry("group.GENERAL", new String[]{
                    "General", "常规", "一般"}),
            Map.entry("group.PERFORMANCE", new String[]{
                    "Performance", "性能", "性能"}),
            Map.entry("group.SECURITY", new String[]{
                    "Security", "安全", "セキュリティ"}),
            Map.entry("group.GENERAL.what", new String[]{
                    "bugs and maintainability", "缺陷与可维护性", "不具合と保守性"}),
            Map.entry("group.PERFORMANCE.what", new String[]{
                    "slow code, wasted memory", "低效代码、浪费内存", "遅い処理、メモリの無駄"}),
            Map.entry("group.SECURITY.what", new String[]{
                    "injection, tampered parameters and other vulnerabilities",
                    "注入、参数篡改等漏洞",
                    "インジェクション、パラメーター改ざんなどの脆弱性"}),
            Map.entry("prefGroupsNote", new String[]{
                    "A rule set on its own on the Rules page keeps that setting.",
                    "在“规则”页单独设置过的规则以其设置为准。",
                    "ルールページで個別に設定したルールは、その設定が優先されます。"}),
            Map.entry("prefLanguageGroup", new String[]{
                    "Language", "语言", "言語"}),
            Map.entry("prefLanguage", new String[]{
                    "Display language:", "显示语言：", "表示言語："}),
            Map.entry("prefLanguageSystem", new String[]{
                    "System", "系统", "システム"}),
            Map.entry("prefSaveReview", new String[]{
                    "Review on save", "保存时审查", "保存時レビュー"}),
            Map.entry("prefReviewOnSave", new String[]{
                    "Review files when they are saved",
                    "保存文件时自动审查",
                    "ファイルの保存時に自動レビュー"}),
            Map.entry("prefDelay", new String[]{
                    "Wait after saving (ms):", "保存后等待（毫秒）：", "保存後の待ち時間（ミリ秒）："}),
            Map.entry("prefSaveMax", new String[]{
                    "Max. files per save:", "每次保存最多审查的文件数：",
                    "1 回の保存でレビューする最大ファイル数："}),
            Map.entry("prefSaveMaxTip", new String[]{
                    "When more files change at once (an SVN update, a checkout),"
                            + " they are not reviewed automatically.",
                    "一次变化的文件多于此数时（SVN 更新、检出等）不自动审查。",
                    "一度に変わったファイルがこれより多い場合（SVN 更新、チェックアウトなど）は自動レビューしません。"}),
            Map.entry("prefManualReview", new String[]{
                    "Manual review (from the menu)",
                    "手动审查（从菜单启动）",
                    "手動レビュー（メニューから実行）"}),
            Map.entry("prefIncludeUnsaved", new String[]{
                    "Include unsaved edits",
                    "包含未保存的修改",
                    "未保存の変更を含める"}),
            Map.entry("prefShowView", new String[]{
                    "Show the findings view afterwards",
                    "完成后显示警告视图",
                    "完了後に指摘ビューを表示"}),
            Map.entry("prefExcludeGroup", new String[]{
                    "Excluded files", "排除的文件", "除外するファイル"}),
            Map.entry("prefExclude", new String[]{
                    "One glob per line, relative to the project, e.g. **/generated/**",
                    "每行一个相对于工程的 glob，例如 **/generated/**",
                    "1 行に 1 つ、プロジェクトからの相対 glob（例：**/generated/**）"}),
            Map.entry("prefExcludeInvalid", new String[]{
                    "Line {0}: use '/' and a project-relative path without '..'",
                    "第 {0} 行：请用 '/'，写相对于工程的路径，不要用 '..'",
                    "{0} 行目：'/' を使い、'..' のないプロジェクト相対パスにしてください"}),
            Map.entry("prefEngine", new String[]{
                    "Engine", "引擎", "エンジン"}),
            Map.entry("prefJava", new String[]{
                    "Java 17+ (empty = automatic):", "Java 17+（留空＝自动）：",
                    "Java 17+（空欄＝自動）："}),
            Map.entry("prefHeap", new String[]{
                    "Memory (MB):", "内存（MB）：", "メモリ（MB）："}),
            Map.entry("prefEngineNote", new String[]{
                    "Changing these restarts the engine.",
                    "修改后会重启引擎。",
                    "変更するとエンジンを再起動します。"}),
            Map.entry("prefEngineStatus", new String[]{
                    "Engine: {0} — Java: {1}",
                    "引擎：{0} — Java：{1}",
                    "エンジン：{0} — Java：{1}"}),
            Map.entry("engineState.STOPPED", new String[]{
                    "not started", "未启动", "未起動"}),
            Map.entry("engineState.STARTING", new String[]{
                    "starting", "启动中", "起動中"}),
            Map.entry("engineState.READY", new String[]{
                    "running", "运行中", "実行中"}),
            Map.entry("engineState.FAILED", new String[]{
                    "failed", "失败", "失敗"}),
            Map.entry("prefNoJava", new String[]{
                    "not found (Java 17 or newer needed)", "未找到（需要 Java 17 或更高版本）",
                    "見つかりません（Java 17 以上が必要）"}),
            Map.entry("prefNote", new String[]{
                    "A project's .lorlato/project.yaml overrides these settings.",
                    "工程的 .lorlato/project.yaml 优先于这里的设置。",
                    "プロジェクトの .lorlato/project.yaml がここの設定より優先されます。"}),
            Map.entry("prefRulesIntro", new String[]{
                    "Switch rules on or off and change their severity and parameters."
                            + " A project's .lorlato/project.yaml overrides these settings.",
                    "启用／停用规则，修改严重性与参数。工程的 .lorlato/project.yaml 优先于这里的设置。",
                    "ルールの有効／無効、重大度、パラメーターを変更します。プロジェクトの"
                            + " .lorlato/project.yaml がここの設定より優先されます。"}),
            Map.entry("prefRulesLoading", new String[]{
                    "Loading the rules from the engine...",
                    "正在从引擎加载规则……",
                    "エンジンからルールを読み込み中..."}),
            // {0} is a project name.
            Map.entry("prefRulesFrom", new String[]{
                    "Rules of project {0}; the settings apply to rules with the same id"
                            + " in every project.",
                    "规则列表取自工程 {0}；设置对所有工程中同 ID 的规则生效。",
                    "プロジェクト {0} のルール。設定はすべてのプロジェクトの同じ ID のルールに適用されます。"}),
            Map.entry("prefRulesNoProject", new String[]{
                    "Open a project in the workspace to list its rules.",
                    "工作区中打开一个工程后即可在此列出并设置规则。",
                    "ワークスペースでプロジェクトを開くとルールを一覧・設定できます。"}),
            Map.entry("colName", new String[]{"Name", "名称", "名前"}),
            Map.entry("colParameters", new String[]{"Parameters", "参数", "パラメーター"}),
            Map.entry("colNote", new String[]{"Note", "说明", "備考"}),
            Map.entry("sevDefault", new String[]{
                    "Default ({0})", "默认（{0}）", "既定（{0}）"}),
            Map.entry("paramsHint", new String[]{
                    "name=value separated by ';' (lists: comma separated); empty = the"
                            + " package's values.\nParameters:\n{0}",
                    "name=value，用 ; 分隔（列表用逗号分隔）；留空＝规则包的值。\n可用参数：\n{0}",
                    "name=value を ; で区切る（リストはカンマ区切り）。空欄＝パッケージの値。\nパラメーター：\n{0}"}),
            Map.entry("paramNone", new String[]{
                    "This rule has no parameters.",
                    "此规则没有参数。",
                    "このルールにパラメーターはありません。"}),
            Map.entry("paramSyntax", new String[]{
                    "Write the parameters as name=value; name=value",
                    "参数请写成 name=value; name=value",
                    "パラメーターは name=value; name=value の形で書いてください"}),
            Map.entry("paramUnknown", new String[]{
                    "{1} has no parameter {0}", "{1} 没有参数 {0}", "{1} にパラメーター {0} はありません"}),
            Map.entry("paramInt", new String[]{
                    "{0} must be a whole number from {1} to {2}",
                    "{0} 必须是 {1} 到 {2} 之间的整数",
                    "{0} は {1} から {2} の整数にしてください"}),
            Map.entry("paramBool", new String[]{
                    "{0} must be true or false", "{0} 必须是 true 或 false", "{0} は true か false にしてください"}),
            Map.entry("paramEnum", new String[]{
                    "{0} must be one of {1}", "{0} 必须是 {1} 之一", "{0} は {1} のいずれかにしてください"}),
            Map.entry("noteProject", new String[]{
                    "project.yaml of {0} sets: {1}",
                    "工程 {0} 的 project.yaml 设置了：{1}",
                    "{0} の project.yaml が設定：{1}"}),
            Map.entry("noteProtected", new String[]{
                    "protected by team policy", "受团队策略保护", "チームポリシーで保護"}),
            Map.entry("reportFailed", new String[]{
                    "The review report could not be created: {0}",
                    "无法生成审查报告：{0}",
                    "レビュー報告を作成できませんでした：{0}"}),
            Map.entry("prefOpenReport", new String[]{
                    "Save the review report and open it in the browser",
                    "保存审查报告并在浏览器中打开",
                    "レビュー報告を保存してブラウザーで開く"}),
            Map.entry("prefReportDir", new String[]{
                    "Report folder:", "报告文件夹：", "報告フォルダー："}),
            Map.entry("prefReportDirDefault", new String[]{
                    "Empty = {0}", "留空＝{0}", "空欄＝{0}"}),
            Map.entry("prefOpenReportFolder", new String[]{
                    "Open report folder", "打开报告文件夹", "報告フォルダーを開く"}),
            Map.entry("prefExportSettings", new String[]{
                    "Export settings...", "导出设置...", "設定をエクスポート..."}),
            Map.entry("prefImportSettings", new String[]{
                    "Import settings...", "导入设置...", "設定をインポート..."}),
            Map.entry("settingsExported", new String[]{
                    "{0} settings were written to {1}.\n\nNot included: the Java runtime and"
                            + " the report folder, which belong to this computer.",
                    "已将 {0} 项设置写入 {1}。\n\n不包含 Java 运行时与报告文件夹：它们属于这台电脑。",
                    "{0} 件の設定を {1} に書き出しました。\n\nJava ランタイムと報告フォルダーは"
                            + "含みません（このコンピューター固有のため）。"}),
            Map.entry("settingsImported", new String[]{
                    "{0} settings were imported; they apply now.",
                    "已导入 {0} 项设置，立即生效。",
                    "{0} 件の設定をインポートしました。すぐに有効になります。"}),
            Map.entry("settingsSkipped", new String[]{
                    "Not imported (invalid value): {0}",
                    "未导入（值无效）：{0}",
                    "インポートしなかった項目（値が無効）：{0}"}),
            Map.entry("settingsBadFile", new String[]{
                    "{0} is not a LorlaTo settings file.",
                    "{0} 不是 LorlaTo 的设置文件。",
                    "{0} は LorlaTo の設定ファイルではありません。"}),
            Map.entry("settingsFailed", new String[]{
                    "The settings file could not be read or written: {0}",
                    "无法读写设置文件：{0}",
                    "設定ファイルを読み書きできませんでした：{0}"}),
            // Rules page.
            Map.entry("prefRulesProject", new String[]{
                    "Project:", "工程：", "プロジェクト："}),
            Map.entry("rulesActive", new String[]{
                    "Active rule packages: {0}",
                    "生效的规则包：{0}",
                    "有効なルールパッケージ：{0}"}),
            Map.entry("rulesNoActive", new String[]{
                    "No active rule packages.",
                    "没有生效的规则包。",
                    "有効なルールパッケージはありません。"}),
            Map.entry("rulesImportPackage", new String[]{
                    "Import rule package...", "导入规则包...", "ルールパッケージをインポート..."}),
            Map.entry("rulesRollback", new String[]{
                    "Roll back", "回滚", "ロールバック"}),
            Map.entry("rulesExportSettings", new String[]{
                    "Export rule settings...", "导出规则设置...", "ルール設定をエクスポート..."}),
            Map.entry("rulesImportSettings", new String[]{
                    "Import rule settings...", "导入规则设置...", "ルール設定をインポート..."}),
            Map.entry("rulesPackageFolder", new String[]{
                    "Choose the folder of a rule package (the folder with manifest.json),"
                            + " for example a Bug2Rule draft.",
                    "选择规则包所在的文件夹（含 manifest.json 的文件夹），例如 Bug2Rule 生成的草案。",
                    "ルールパッケージのフォルダー（manifest.json があるフォルダー）を選んでください。"
                            + "Bug2Rule の草案も選べます。"}),
            // {0} the folder that was chosen.
            Map.entry("rulesNoManifest", new String[]{
                    "{0} has no manifest.json: choose the folder of a rule package.",
                    "{0} 中没有 manifest.json：请选择规则包所在的文件夹。",
                    "{0} に manifest.json がありません。ルールパッケージのフォルダーを選んでください。"}),
            Map.entry("rulesImportJob", new String[]{
                    "Importing the rule package {0}",
                    "正在导入规则包 {0}",
                    "ルールパッケージ {0} をインポート中"}),
            Map.entry("rulesLocalDraftQuestion", new String[]{
                    "{0} is not signed by a trusted publisher; it passed the checks and tests."
                            + "\n\nUse it as LOCAL_DRAFT? It applies only on this computer and is"
                            + " labelled in every review report; it is not a release.",
                    "{0} 没有可信发布者的签名；它已通过校验与测试。\n\n是否作为 LOCAL_DRAFT 使用？"
                            + "它只在这台电脑上生效，并在每份审查报告中标注；这不是正式发布。",
                    "{0} には信頼された発行者の署名がありません（検証とテストには合格しています）。"
                            + "\n\nLOCAL_DRAFT として使いますか？このコンピューターでのみ有効で、"
                            + "すべてのレビュー報告に明記されます。リリースではありません。"}),
            Map.entry("rulesImported", new String[]{
                    "{0} {1} was installed and activated for project {2} ({3}).",
                    "规则包 {0} {1} 已安装，并已在工程 {2} 中启用（{3}）。",
                    "ルールパッケージ {0} {1} をインストールし、プロジェクト {2} で有効にしました（{3}）。"}),
            Map.entry("rulesNotImported", new String[]{
                    "The rule package was not imported:",
                    "规则包未导入：",
                    "ルールパッケージはインポートされませんでした："}),
            Map.entry("rulesNotActivated", new String[]{
                    "The rule package was installed but not activated for project {0}:",
                    "规则包已安装，但未能在工程 {0} 中启用：",
                    "ルールパッケージはインストールされましたが、プロジェクト {0} で有効にできませんでした："}),
            Map.entry("rulesLocalDraftNotice", new String[]{
                    "LOCAL_DRAFT packages exist only on this computer and are labelled in every"
                            + " report; they are not a release.",
                    "LOCAL_DRAFT 规则包只存在于本机，并在每份报告中标注；它们不是正式发布。",
                    "LOCAL_DRAFT パッケージはこのコンピューターにのみ存在し、すべてのレポートで明示されます。"
                            + "リリースではありません。"}),
            Map.entry("rulesRollbackQuestion", new String[]{
                    "Restore the previous rule activation of project {0}? Its findings change"
                            + " on this computer.",
                    "恢复工程 {0} 上一次的规则启用状态？本机上的警告会随之变化。",
                    "プロジェクト {0} の一つ前のルール有効化に戻しますか？"
                            + "このコンピューターでの指摘が変わります。"}),
            Map.entry("rulesRolledBack", new String[]{
                    "Project {0} uses its previous rule activation again.",
                    "工程 {0} 已恢复为上一次的规则启用状态。",
                    "プロジェクト {0} は一つ前のルール有効化に戻りました。"}),
            Map.entry("rulesFailed", new String[]{
                    "The engine refused: {0}",
                    "引擎拒绝了此操作：{0}",
                    "エンジンが拒否しました：{0}"}),
            // {0} the number of rules, {1} the path.
            Map.entry("rulesSettingsExported", new String[]{
                    "The settings of {0} rules were written to {1}.",
                    "已将 {0} 条规则的设置写入 {1}。",
                    "{0} 件のルールの設定を {1} に書き出しました。"}),
            Map.entry("rulesSettingsImported", new String[]{
                    "The settings of {0} rules were imported; they apply now.",
                    "已导入 {0} 条规则的设置，立即生效。",
                    "{0} 件のルールの設定をインポートしました。すぐに有効になります。"}),
            Map.entry("rulesSettingsNone", new String[]{
                    "{0} holds no rule settings.",
                    "{0} 中没有规则设置。",
                    "{0} にルール設定がありません。"}),
            // Command and view names.
            Map.entry("cmd.review", new String[]{
                    "LorlaTo Review", "LorlaTo 审查", "LorlaTo レビュー"}),
            Map.entry("cmd.reviewSvn", new String[]{
                    "Review SVN Local Changes", "审查 SVN 本地修改", "SVN ローカル変更をレビュー"}),
            Map.entry("cmd.clear", new String[]{
                    "Clear LorlaTo Markers", "清除 LorlaTo 标记", "LorlaTo マーカーを消去"}),
            Map.entry("cmd.showFindings", new String[]{
                    "Show LorlaTo Findings", "显示 LorlaTo 警告", "LorlaTo 指摘を表示"}),
            Map.entry("cmd.bug2rule", new String[]{
                    "New Rule from Issue...", "从问题创建规则...", "不具合からルールを作成..."}),
            Map.entry("cmd.bug2ruleSvn", new String[]{
                    "New Rule from SVN History...", "从 SVN 提交履历创建规则...", "SVN 履歴からルールを作成..."}),
            Map.entry("view.findings", new String[]{
                    "LorlaTo Findings", "LorlaTo 警告", "LorlaTo 指摘"}),
            Map.entry("view.rules", new String[]{
                    "LorlaTo Rules", "LorlaTo 规则", "LorlaTo ルール"}),
            // Job names.
            Map.entry("job.saved", new String[]{
                    "LorlaTo: review saved files",
                    "LorlaTo：审查保存的文件",
                    "LorlaTo：保存したファイルをレビュー"}),
            Map.entry("job.rules", new String[]{
                    "LorlaTo: rules", "LorlaTo：规则", "LorlaTo：ルール"}),
            // Engine start-up and process failures.
            Map.entry("engine.noJava", new String[]{
                    "LorlaTo needs a Java 17 or newer runtime for its engine."
                            + " Configure it under Preferences > LorlaTo > Details.",
                    "LorlaTo 的引擎需要 Java 17 或更高版本，请在"
                            + " Preferences > LorlaTo > 详细设置 中配置。",
                    "LorlaTo のエンジンには Java 17 以降が必要です。Preferences > "
                            + "LorlaTo > 詳細設定 で設定してください。"}),
            Map.entry("engine.startFailed", new String[]{
                    "LorlaTo engine could not be started: {0}",
                    "无法启动 LorlaTo 引擎：{0}",
                    "LorlaTo エンジンを起動できませんでした：{0}"}),
            Map.entry("engine.exited", new String[]{
                    "the engine process exited with code {0}",
                    "引擎进程已退出（退出码 {0}）",
                    "エンジンのプロセスが終了しました（終了コード {0}）"}),
            Map.entry("engine.stopped", new String[]{
                    "LorlaTo engine stopped during {0}",
                    "LorlaTo 引擎在 {0} 时停止",
                    "LorlaTo エンジンが {0} の途中で停止しました"}),
            // {0}=files {1}=failed {2}=skipped {3}=rules.
            Map.entry("view.coverage", new String[]{
                    "files {0} / failed {1} / skipped {2}   rules {3}",
                    "文件 {0}／失败 {1}／跳过 {2}   规则 {3}",
                    "ファイル {0}／失敗 {1}／スキップ {2}   ルール {3}"}),
            // Finding details.
            Map.entry("det.element", new String[]{
                    "Element {0} (counted from 1)", "第 {0} 项（从 1 开始计数）",
                    "第 {0} 要素（1 から数える）"}),
            Map.entry("det.verdict", new String[]{
                    "Business verdict", "业务结论", "業務上の判断"}),
            Map.entry("det.confidence", new String[]{
                    "Confidence", "置信度", "確信度"}),
            Map.entry("det.sources", new String[]{
                    "Evidence sources:", "证据来源：", "根拠の出所："}),
            Map.entry("det.suppression", new String[]{
                    "Suppression", "抑制", "抑制"}),
            Map.entry("det.fingerprint", new String[]{
                    "Fingerprint", "指纹", "フィンガープリント"}),
            Map.entry("det.test", new String[]{
                    "Test", "测试", "テスト"}),
            Map.entry("dateFormat", new String[]{
                    "yyyy-mm-dd", "yyyy-mm-dd", "yyyy-mm-dd"}),
            // Feedback choices.
            Map.entry("fb.CONFIRMED_DEFECT", new String[]{
                    "Confirmed defect", "确认是缺陷", "確認された欠陥"}),
            Map.entry("fb.RISK_WORTH_REVIEW", new String[]{
                    "Risk worth reviewing", "值得复核的风险", "確認すべきリスク"}),
            Map.entry("fb.INTENTIONAL_DUPLICATE", new String[]{
                    "Intentional", "有意为之", "意図的"}),
            Map.entry("fb.FALSE_POSITIVE", new String[]{
                    "False positive", "误报", "誤検知"}),
            Map.entry("fb.ENVIRONMENT_INSUFFICIENT", new String[]{
                    "Environment insufficient", "环境不足", "環境が不十分"}),
            Map.entry("fb.UNCONFIRMED", new String[]{
                    "Unconfirmed", "未确认", "未確認"}),
            Map.entry("colTitle", new String[]{"Title", "标题", "タイトル"}),
            Map.entry("rulesLocalDraftAsk", new String[]{
                    "Accept an unsigned package as LOCAL_DRAFT (only on this computer,"
                            + " labelled in every report)?",
                    "是否接受未签名的规则包作为 LOCAL_DRAFT（只在本机生效，并在每份报告中标注）？",
                    "署名のないパッケージを LOCAL_DRAFT として受け入れますか（このコンピューターでのみ"
                            + "有効で、すべての報告に明記されます）？"}),
            Map.entry("report.ok", new String[]{"Passed", "通过", "合格"}),
            Map.entry("report.rejected", new String[]{"Rejected", "未通过", "不合格"}),
            Map.entry("report.devRequest", new String[]{
                    "Development request: {0}", "开发需求：{0}", "開発要望：{0}"}),
            Map.entry("report.testsPassed", new String[]{
                    "{0}: tests passed", "{0}：测试通过", "{0}：テスト合格"}),
            Map.entry("report.testsFailed", new String[]{
                    "{0}: tests FAILED", "{0}：测试失败", "{0}：テスト不合格"}),
            // Bug2Rule dialog and wizard.
            Map.entry("b2r.window", new String[]{
                    "LorlaTo: New Rule from Issue",
                    "LorlaTo：从问题创建规则",
                    "LorlaTo：不具合からルールを作成"}),
            Map.entry("b2r.codeTitle", new String[]{
                    "Faulty and correct code", "错误代码与正确代码", "誤ったコードと正しいコード"}),
            Map.entry("b2r.codeDescription", new String[]{
                    "Faulty code on the left, the corrected code on the right. Copy one"
                            + " side to the other and edit it there.",
                    "左边是引起问题的代码，右边是修正后的代码。可以把一边复制到另一边，再在那里修改。",
                    "左に問題を起こしたコード、右に修正後のコードを置きます。一方をもう一方へコピーしてから編集できます。"}),
            Map.entry("b2r.project", new String[]{
                    "Project:", "工程：", "プロジェクト："}),
            Map.entry("b2r.selectedIs", new String[]{
                    "The selected code is:", "选中的代码是：", "選択したコードは："}),
            Map.entry("b2r.roleFaulty", new String[]{
                    "faulty (it has the problem)", "有问题的代码", "問題のあるコード"}),
            Map.entry("b2r.roleCorrect", new String[]{
                    "correct (no problem)", "没有问题的代码", "問題のないコード"}),
            Map.entry("b2r.faulty", new String[]{
                    "Faulty code (has the problem)", "错误代码（有问题）", "誤ったコード（問題あり）"}),
            Map.entry("b2r.correct", new String[]{
                    "Correct code (after the fix)", "正确代码（修正后）", "正しいコード（修正後）"}),
            Map.entry("b2r.copyRight", new String[]{
                    "Copy to Correct Code →", "复制到正确代码 →", "正しいコードへコピー →"}),
            Map.entry("b2r.copyLeft", new String[]{
                    "← Copy to Faulty Code", "← 复制到错误代码", "← 誤ったコードへコピー"}),
            Map.entry("b2r.fromSvn", new String[]{
                    "From SVN History...", "从 SVN 提交履历选择...", "SVN 履歴から選択..."}),
            Map.entry("b2r.overwrite", new String[]{
                    "Replace the code on the other side?",
                    "要覆盖另一边的代码吗？",
                    "反対側のコードを置き換えますか？"}),
            Map.entry("b2r.finish", new String[]{
                    "Generate", "生成", "生成"}),
            Map.entry("b2r.counterNeeded", new String[]{
                    "This template needs a counter-example (below) to pass validation;"
                            + " it can also be added after generating.",
                    "这个模板需要一个反例（在下方填写）才能通过验证；也可以生成后再补充。",
                    "このテンプレートは検証に合格するために反例（下に入力）が必要です。生成後に追加することもできます。"}),
            Map.entry("btn.ok", new String[]{
                    "OK", "确定", "OK"}),
            Map.entry("btn.yes", new String[]{
                    "Yes", "是", "はい"}),
            Map.entry("btn.no", new String[]{
                    "No", "否", "いいえ"}),
            Map.entry("btn.cancel", new String[]{
                    "Cancel", "取消", "キャンセル"}),
            // Wizard buttons.
            Map.entry("btn.back", new String[]{
                    "< Back", "< 上一步", "< 戻る"}),
            Map.entry("btn.next", new String[]{
                    "Next >", "下一步 >", "次へ >"}),
            Map.entry("btn.defaults", new String[]{
                    "Restore Defaults", "恢复默认值", "デフォルトの復元"}),
            Map.entry("btn.apply", new String[]{
                    "Apply", "应用", "適用"}),
            Map.entry("progress.title", new String[]{
                    "Progress Information", "进度信息", "進行状況"}),
            Map.entry("progress.engineStarting", new String[]{
                    "Starting the LorlaTo engine...",
                    "正在启动 LorlaTo 引擎…",
                    "LorlaTo エンジンを起動しています…"}),
            Map.entry("progress.projectOpening", new String[]{
                    "Opening project {0} in the engine...",
                    "正在引擎中打开工程 {0}…",
                    "エンジンでプロジェクト {0} を開いています…"}),
            Map.entry("progress.suppression", new String[]{
                    "Preparing the suppression comment...",
                    "正在生成抑制注释…",
                    "抑制コメントを作成しています…"}),
            Map.entry("progress.feedback", new String[]{
                    "Recording the feedback...",
                    "正在记录反馈…",
                    "フィードバックを記録しています…"}),
            Map.entry("progress.restart", new String[]{
                    "Restarting the LorlaTo engine...",
                    "正在重启 LorlaTo 引擎…",
                    "LorlaTo エンジンを再起動しています…"}),
            // Where the Bug2Rule code came from.
            Map.entry("b2r.originSelection", new String[]{
                    "From {0}, lines {1}–{2}.",
                    "来自 {0} 第 {1}–{2} 行。",
                    "{0} の {1}～{2} 行目から。"}),
            Map.entry("b2r.originLine", new String[]{
                    "From {0}, line {1}.",
                    "来自 {0} 第 {1} 行。",
                    "{0} の {1} 行目から。"}),
            Map.entry("b2r.originSvn", new String[]{
                    "From {0}, r{1} by {2}: {3}",
                    "来自 {0} r{1}（{2}）：{3}",
                    "{0} r{1}（{2}）から：{3}"}),
            Map.entry("b2r.contextLoading", new String[]{
                    "Completing the code with the declarations it uses...",
                    "正在补充代码用到的声明……",
                    "コードが使っている宣言を補っています..."}),
            Map.entry("b2r.contextFailed", new String[]{
                    "The selection is used as it is: {0}",
                    "按选中内容原样使用：{0}",
                    "選択範囲をそのまま使います：{0}"}),
            Map.entry("b2r.errorEmpty", new String[]{
                    "Enter the faulty code and the correct code.",
                    "请填写错误代码与正确代码。",
                    "誤ったコードと正しいコードを入力してください。"}),
            Map.entry("b2r.errorSame", new String[]{
                    "The faulty and the correct code are the same: change the correct code.",
                    "错误代码与正确代码相同：请修改正确代码。",
                    "誤ったコードと正しいコードが同じです。正しいコードを修正してください。"}),
            Map.entry("b2r.errorProject", new String[]{
                    "Choose a project.", "请选择工程。", "プロジェクトを選んでください。"}),
            Map.entry("b2r.ruleTitle", new String[]{
                    "Rule", "规则", "ルール"}),
            Map.entry("b2r.ruleDescription", new String[]{
                    "Filled in from the code. Check it, change anything, then press Finish"
                            + " to generate the rule draft.",
                    "已根据代码自动填写。请检查，可直接修改，然后按“完成”生成规则草案。",
                    "コードから自動で入力しました。確認・修正してから「完了」でルールの草案を生成します。"}),
            Map.entry("b2r.analyzing", new String[]{
                    "Trying every template on the code...",
                    "正在代码上逐一试用所有模板……",
                    "コードですべてのテンプレートを試しています..."}),
            Map.entry("b2r.ruleName", new String[]{
                    "Rule name:", "规则名称：", "ルール名："}),
            Map.entry("b2r.ruleId", new String[]{
                    "Rule ID:", "规则 ID：", "ルール ID："}),
            Map.entry("b2r.severity", new String[]{
                    "Severity:", "严重性：", "重大度："}),
            Map.entry("b2r.template", new String[]{
                    "Template:", "模板：", "テンプレート："}),
            Map.entry("b2r.templateAuto", new String[]{
                    "Automatic: try every template on this code",
                    "自动：在这段代码上逐一试用所有模板",
                    "自動：このコードですべてのテンプレートを試す"}),
            Map.entry("b2r.parameters", new String[]{
                    "Parameters:", "参数：", "パラメーター："}),
            Map.entry("b2r.parametersHint", new String[]{
                    "name=value per line, only where they differ from the template's"
                            + " defaults; lists comma separated.",
                    "每行一个 name=value，只写与模板默认值不同的参数；列表用逗号分隔。",
                    "1 行に 1 つ name=value。テンプレートの既定値と違うものだけ。リストはカンマ区切り。"}),
            Map.entry("b2r.incidentTitle", new String[]{
                    "Issue title:", "问题标题：", "不具合のタイトル："}),
            Map.entry("b2r.caseId", new String[]{
                    "Case ID:", "案例 ID：", "ケース ID："}),
            Map.entry("b2r.cause", new String[]{
                    "Cause (optional):", "原因（可选）：", "原因（任意）："}),
            Map.entry("b2r.owner", new String[]{
                    "Owning team (optional):", "负责团队（可选）：", "担当チーム（任意）："}),
            Map.entry("b2r.counter", new String[]{
                    "Counter-example (optional): similar code that is correct and must"
                            + " not be reported",
                    "反例（可选）：相似但正确、不应报告的代码",
                    "反例（任意）：似ているが正しく、指摘してはいけないコード"}),
            Map.entry("b2r.sanitized", new String[]{
                    "The code is sanitized and may be shared in the rules repository",
                    "代码已脱敏，可以共享到规则库",
                    "コードは匿名化済みで、ルールリポジトリで共有してよい"}),
            // Validation messages of the rule page.
            Map.entry("b2r.errorRuleId", new String[]{
                    "Rule ID: upper-case words joined by -, e.g. SR-TEAM-STRING-EQ-001",
                    "规则 ID：用 - 连接的大写单词，例如 SR-TEAM-STRING-EQ-001",
                    "ルール ID：- でつないだ大文字の単語（例 SR-TEAM-STRING-EQ-001）"}),
            Map.entry("b2r.errorCaseId", new String[]{
                    "Case ID: a-z, 0-9 and -, 3 to 80 characters",
                    "案例 ID：a-z、0-9 与 -，3 到 80 个字符",
                    "ケース ID：a-z、0-9、- の 3～80 文字"}),
            Map.entry("b2r.errorTitle", new String[]{
                    "Enter the rule name and the issue title.",
                    "请填写规则名称与问题标题。",
                    "ルール名と不具合のタイトルを入力してください。"}),
            Map.entry("b2r.errorParameters", new String[]{
                    "Parameters, line {0}: write name=value",
                    "参数第 {0} 行：请写成 name=value",
                    "パラメーター {0} 行目：name=value の形にしてください"}),
            Map.entry("b2r.generating", new String[]{
                    "Generating the rule draft...",
                    "正在生成规则草案……",
                    "ルールの草案を生成しています..."}),
            // {0} the engine's reason.
            Map.entry("b2r.notGenerated", new String[]{
                    "No rule draft was generated ({0}). Go back to change the code, or choose another template.",
                    "未生成规则草案（{0}）。可以返回修改代码，或换一个模板。",
                    "ルールの草案は生成されませんでした（{0}）。戻ってコードを直すか、別のテンプレートを選んでください。"}),
            Map.entry("b2r.resultTitle", new String[]{
                    "New Rule from Issue",
                    "从问题创建规则",
                    "不具合からルールを作成"}),
            Map.entry("b2r.openRule", new String[]{
                    "Open Rule File",
                    "打开规则文件",
                    "ルールファイルを開く"}),
            Map.entry("b2r.openChecklist", new String[]{
                    "Open Review Checklist",
                    "打开审核清单",
                    "レビューチェックリストを開く"}),
            Map.entry("b2r.importDraft", new String[]{
                    "Validate and Use on This Computer...",
                    "验证并在本机启用...",
                    "検証してこのコンピューターで使う..."}),
            Map.entry("b2r.details", new String[]{
                    "Engine details:", "引擎详细信息：", "エンジンの詳細："}),
            Map.entry("b2r.close", new String[]{
                    "Close", "关闭", "閉じる"}),
            // SVN history dialog.
            Map.entry("svn.title", new String[]{
                    "SVN History", "SVN 提交履历", "SVN 履歴"}),
            Map.entry("svn.message", new String[]{
                    "Choose a commit and the code it changed: the code before the commit"
                            + " becomes the faulty code, the code after it the correct code.",
                    "选择一次提交及其修改的代码：提交前的代码作为错误代码，提交后的代码作为正确代码。",
                    "コミットと変更されたコードを選びます。コミット前のコードが誤ったコード、コミット後のコードが正しいコードになります。"}),
            Map.entry("svn.target", new String[]{
                    "History of {0}", "{0} 的提交履历", "{0} の履歴"}),
            Map.entry("svn.targetSubclipse", new String[]{
                    "History of {0} (read with Subclipse)",
                    "{0} 的提交履历（通过 Subclipse 读取）",
                    "{0} の履歴（Subclipse で読み込み）"}),
            Map.entry("svn.colRevision", new String[]{
                    "Revision", "修订版本", "リビジョン"}),
            Map.entry("svn.colAuthor", new String[]{
                    "Author", "作者", "作成者"}),
            Map.entry("svn.colDate", new String[]{
                    "Date", "日期", "日付"}),
            Map.entry("svn.colMessage", new String[]{
                    "Message", "提交说明", "メッセージ"}),
            Map.entry("svn.files", new String[]{
                    "Changed files:", "修改的文件：", "変更されたファイル："}),
            Map.entry("svn.changes", new String[]{
                    "Changed code:", "修改的代码：", "変更されたコード："}),
            Map.entry("svn.before", new String[]{
                    "Before the commit (faulty code)", "提交前（错误代码）", "コミット前（誤ったコード）"}),
            Map.entry("svn.after", new String[]{
                    "After the commit (correct code)", "提交后（正确代码）", "コミット後（正しいコード）"}),
            Map.entry("svn.loading", new String[]{
                    "Reading the SVN history...", "正在读取 SVN 提交履历……", "SVN 履歴を読み込んでいます..."}),
            Map.entry("svn.loadingRevision", new String[]{
                    "Reading r{0} of {1}...", "正在读取 {1} 的 r{0}……", "{1} の r{0} を読み込んでいます..."}),
            Map.entry("svn.none", new String[]{
                    "No commits.", "没有提交记录。", "コミットはありません。"}),
            Map.entry("svn.noFiles", new String[]{
                    "This commit changed no Java or XHTML file of the project.",
                    "这次提交没有修改本工程的 Java 或 XHTML 文件。",
                    "このコミットはプロジェクトの Java／XHTML ファイルを変更していません。"}),
            Map.entry("svn.failed", new String[]{
                    "SVN: {0}", "SVN：{0}", "SVN：{0}"}),
            Map.entry("svn.failedBoth", new String[]{
                    "SVN: Subclipse: {0}; svn command line: {1}",
                    "SVN：Subclipse：{0}；svn 命令行：{1}",
                    "SVN：Subclipse：{0}／svn コマンドライン：{1}"}),
            Map.entry("svn.use", new String[]{
                    "Use This Code", "使用这段代码", "このコードを使う"}),
            Map.entry("svn.chooseFile", new String[]{
                    "Choose a Java or XHTML file, a folder or a project of an SVN working copy.",
                    "请选择 SVN 工作副本中的 Java／XHTML 文件、文件夹或工程。",
                    "SVN 作業コピーの Java／XHTML ファイル、フォルダー、またはプロジェクトを選んでください。"}));

    /**
     * Every member here is static, so the constructor is private to stop instances from being
     * created. The table and the methods are reached only through the class name, as in
     * Texts.get("clear").
     */
    private Texts() {
    }

    /**
     * Returns the text for key in the current display language, or the key itself when the table
     * has no entry for it. The table is consulted first and the language second: an unknown key
     * returns before lang is ever called, and a known key takes column 0, 1 or 2 of its array. For
     * example, with the locale preference "ja_JP", get("sev.ERROR") finds the array whose last
     * element is エラー, lang gives "ja", and the result is エラー. Every array must therefore hold at
     * least three strings in English, Chinese, Japanese order, or a lookup in a later column would
     * throw ArrayIndexOutOfBoundsException.
     */
    public static String get(String key) {
        // TABLE was built by Map.ofEntries, so this is a lookup in an unmodifiable map. Any new
        // entry must use a key not already present: Map.ofEntries throws IllegalArgumentException
        // on a duplicate key while the class is being initialised. That would make the class fail
        // to load and break every caller of get, format and lang at once, not only the callers of
        // the new key.
        String[] values = TABLE.get(key);
        // A missing key is not treated as an error. The caller still receives printable text, so a
        // typo in a key cannot throw while a dialog, menu or view is being built; it only shows up
        // on screen.
        if (values == null) {
            // The key comes back unchanged and is the same in every language, so a misspelt key
            // such as sev.EROR appears literally as sev.EROR. Through format, the same fallback
            // means the key text itself is searched for placeholders, so the arguments normally
            // have nothing to fill and are dropped.
            return key;
        }
        // lang is called on each lookup instead of being stored in a field, which is what lets the
        // language follow the preference from one call to the next. The switch maps lang's three
        // possible results onto the three columns of the array.
        return switch (lang()) {
            // "zh" selects column 1, the Chinese text. lang returns "zh" for every locale value
            // that starts with zh, such as "zh_CN" or "zh_TW", so all Chinese variants share this
            // single column.
            case "zh" -> values[1];
            // "ja" selects column 2, the Japanese text, for any locale value that begins with ja,
            // for example "ja" or "ja_JP".
            case "ja" -> values[2];
            // lang can only return en, zh or ja, so this arm is reached for "en" alone. That value
            // stands for every locale that is neither Chinese nor Japanese; "de_DE" or "fr", for
            // instance, get the English column 0.
            default -> values[0];
        };
    }

    /**
     * Reduces the locale preference to one of the three codes the table supports, and is public so
     * that other UI code can branch on the same decision that get makes. The preference is
     * lower-cased before the prefix test, so "ZH_cn" and "zh_CN" give the same result. Each call
     * reads the preference again, and nothing is kept between calls.
     */
    public static String lang() {
        // Locale.ROOT makes the lower-casing independent of the JVM's default locale. A
        // locale-sensitive conversion maps some letters differently under some default locales,
        // Turkish being the usual case for the capital I. The same preference text could then
        // lower-case to different strings on different machines.
        String lang = Preferences.locale().toLowerCase(Locale.ROOT);
        // Only the start of the value is compared, so region and script suffixes are ignored:
        // "zh_TW" gives "zh", "ja_JP" gives "ja", "en_GB" gives "en" and "pt_BR" gives "en". The
        // two prefixes cannot both match one value, so testing Chinese before Japanese changes no
        // result. English is the fallback for everything else, which pairs with the default arm in
        // get.
        return lang.startsWith("zh") ? "zh" : lang.startsWith("ja") ? "ja" : "en";
    }

    /** A placeholder of {@link #format}: {0}, {1}, ... */
    private static final java.util.regex.Pattern PLACEHOLDER = java.util.regex.Pattern.compile("\\{(\\d+)\\}");

    /**
     * Returns the text for key in the current language with each {n} replaced by args[n]. The
     * index n counts from 0 and follows the number written in the text, not the order in which
     * placeholders appear. For example, the English paramUnknown text is "{1} has no parameter
     * {0}", so format("paramUnknown", "limit", "SR-X") gives "SR-X has no parameter limit"; the
     * Chinese and Japanese texts place the same two values where their own grammar needs them.
     * Arguments become text through String.valueOf, so numbers get no grouping separators:
     * format("count", 1234) gives "1234 findings" in English.
     */
    public static String format(String key, Object... args) {
        // The language is chosen here, inside get, before any substitution, so the placeholders
        // are filled in whichever text the current preference selects. Only braces around digits
        // are special. Single quotes, such as those around / and .. in the prefExcludeInvalid
        // text, are copied as written, and so are the full-width brackets of the Chinese and
        // Japanese texts. Text like {name} does not match and stays literal.
        String s = get(key);
        // Replaces {0}, {1}, ... with the arguments in one pass over the text, so a placeholder used
        // twice gets the same value each time, and an argument's own text, such as a file name
        // containing "{1}", is never searched. A placeholder without an argument stays as it is; a
        // null argument becomes the text "null". The table texts are literals and are never changed.
        return PLACEHOLDER.matcher(s).replaceAll(m -> {
            // The group holds only the digits between the braces, because \d without the Unicode
            // flag matches 0 to 9 alone, so {12} yields index 12. parseInt would throw
            // NumberFormatException only for a run of digits too large for an int, which the
            // single-digit placeholders of the table never reach.
            int i = Integer.parseInt(m.group(1));
            // The index test decides the replacement. With format("view.coverage", 10, 0, 2),
            // indexes 0 to 2 are below args.length 3 and are filled, while index 3 keeps its own
            // match m.group(), giving "files 10 / failed 0 / skipped 2   rules {3}".
            // quoteReplacement is needed because the function's result is read as a replacement
            // string in which $ and \ have special meaning. Without it, an argument such as a
            // Windows path C:\work or a message containing $1 would be altered or would make
            // replaceAll throw.
            return java.util.regex.Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group());
        });
    }
}
