/*
 * Renders an HTML template from the app's assets by text substitution. parse loads the file set by
 * setTemplate, replaces each {key} with its value, and replaces each {blockName} with a
 * sub-template rendered once per variable map by a fresh HtmlParser. It then resolves ISDEF/END
 * conditional sections. Callers set the template and add variables and blocks before calling
 * parse.
 */
package com.yc.utils.common;

import android.content.Context;
import android.util.Log;

import com.yc.utils.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlParser {

    private static final String TAG = Util.calculateTag(HtmlParser.class);
    private static final boolean debug = Config.SHOW_LOG;

    private static final String BRACE_LEFT = "\\{";
    private static final String BRACE_RIGHT = "\\}";
    private static final String EMPTY = "";

    private Context mContext;
    private String mFileName;

    /**
     * Keeps its previous content when a later load fails, and each substitution step rewrites it
     * in turn.
     */
    private String mParsedTemplate = "";
    private Map<String, String> mVariables;
    private List<Block> mBlockVariables;

    public HtmlParser(Context context) {
        mContext = context.getApplicationContext();
    }

    public String parse() {
        if (mFileName == null) {
            Log.e(TAG, Util.desc() + "You must set template first!");
            return "";
        }

        // Every line, the last included, gets a trailing newline; bytes are decoded with the
        // platform default charset.
        try (InputStream is = mContext.getAssets().open(mFileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder builder = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null) {
                builder.append(str).append('\n');
            }
            mParsedTemplate = builder.toString();
        } catch (IOException e) {
            Log.w(TAG, Util.desc() + "Can't load " + mFileName + " file from assets! Exception: " + e);
        } catch (Exception e) {
            Log.w(TAG, Util.desc() + "Can't load " + mFileName + " file from assets! Exception: " + e);
        }

        // Runs even when loading failed. Block output is inserted after plain variables, so {key}
        // placeholders inside it are not filled from this parser's map.
        replaceVariables();
        replaceBlockVariables();
        removeUndefined();

        return mParsedTemplate;
    }

    private void removeUndefined() {
        try {
            final String searchText = "<!--\\s*?ISDEF:\\s*?%\\s*?-->";
            final String deleteText = "(?s)" + searchText + ".*?<!--\\s*?END\\s*?%\\s*?-->";
            // Markers look like <!-- ISDEF: name --> ... <!-- END name -->, and % stands for the
            // found name.
            final String pattern = "(?s)<!--\\s*?ISDEF:\\s*?([^\\s]+?)\\s*?-->";
            // The matcher scans the template as it was before the loop while each step edits
            // mParsedTemplate, so each marker found is handled once.
            Matcher matcher = Pattern.compile(pattern).matcher(mParsedTemplate);
            while (matcher.find()) {
                String foundTag = matcher.group(1);

                if (debug) Log.d(TAG, Util.desc() + "found: " + foundTag);

                boolean isDefined = false;
                if (mVariables != null) {
                    isDefined = variablesContain(foundTag);
                }
                if (!isDefined && mBlockVariables != null) {
                    isDefined = blocksContain(foundTag);
                }

                // An undefined section is removed from its marker up to the nearest matching END,
                // content included; a defined one loses only its two markers. With title "" the
                // whole title section vanishes; with "Hi" only <h1>Hi</h1> remains.
                if (!isDefined) {
                    mParsedTemplate = mParsedTemplate.replaceFirst(deleteText.replaceAll("%", foundTag), "");
                    if (debug) Log.d(TAG, Util.desc() + "is NOT defined: " + foundTag + " -> remove from template!");
                } else {
                    mParsedTemplate = mParsedTemplate.replaceFirst(("(?s)" + searchText).replaceAll("%", foundTag), "");
                    mParsedTemplate = mParsedTemplate.replaceFirst("(?s)<!--\\s*?END\\s*?%\\s*?-->".replaceAll("%", foundTag), "");
                    if (debug) Log.d(TAG, Util.desc() + "IS defined: " + foundTag);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, Util.descName() + "Can't remove undefined! Exception: " + e, e);
        }
    }

    private boolean variablesContain(String key) {
        String value = mVariables.get(key);
        // An empty value counts as undefined, so addVariable with null or "null" hides ISDEF
        // sections for that key.
        return value != null && !value.equals(EMPTY);
    }

    private boolean blocksContain(String key) {
        for (Block block : mBlockVariables) {
            if (block.mName.trim().equals(key.trim())) {
                return true;
            }
        }
        return false;
    }

    private void replaceVariables() {
        if (mVariables != null && !mVariables.isEmpty()) {
            for (String var : mVariables.keySet()) {
                String value = mVariables.get(var);
                // replaceAll fills every occurrence; quoteReplacement keeps $ and \ in values
                // literal, while the key itself enters the regex unescaped.
                mParsedTemplate = mParsedTemplate.replaceAll(getVariableName(var), value == null ? EMPTY : Matcher.quoteReplacement(value));
            }
        }
    }

    private void replaceBlockVariables() {
        if (mBlockVariables != null && !mBlockVariables.isEmpty()) {
            for (Block block : mBlockVariables) {
                StringBuilder builder = new StringBuilder();
                // цикл добавления элементов в блок
                for (Map<String, String> entry : block.mVariables) {
                    // Each map gets its own parser, so the block file is read once per entry and
                    // its ISDEF sections are resolved against that entry alone.
                    HtmlParser parser = new HtmlParser(mContext);
                    parser.setTemplate(block.mFileName);
                    parser.addVariables(entry);
                    builder.append(parser.parse());
                }
                // Only the first {name} occurrence is replaced, unlike plain variables.
                mParsedTemplate = mParsedTemplate.replaceFirst(getVariableName(block.mName), Matcher.quoteReplacement(builder.toString()));
            }
            if (debug) Log.d(TAG, Util.desc() + "replace block variables -> " + mParsedTemplate);
        }
    }

    private String getVariableName(String var) {
        return BRACE_LEFT + var + BRACE_RIGHT;
    }

    public void setTemplate(String filename) {
        mFileName = filename;
    }

    public void addVariable(String key, String value) {
        if (key == null || key.trim().equals(EMPTY)) {
            Log.e(TAG, Util.desc() + "Key can't be empty!");
            return;
        }
        if (value == null || value.equals("null")) {
            value = EMPTY;
        }
        if (mVariables == null) {
            mVariables = new HashMap<>();
        }
        mVariables.put(key, value);
    }

    public void addVariables(Map<String, String> variables) {
        // Entries are copied without key or value checks; a null value is then treated as empty.
        if (variables == null) {
            Log.e(TAG, Util.desc() + "Variables map can't be empty!");
            return;
        }
        if (variables.isEmpty()) {
            return;
        }
        if (mVariables == null) {
            mVariables = new HashMap<>();
        }
        mVariables.putAll(variables);
    }

    public void addBlock(String name, List<Map<String, String>> variables, String filename) {
        // With a null or empty list no block is added, so {name} stays in the output and ISDEF
        // sections for it are removed.
        if (variables == null) {
            Log.e(TAG, Util.desc() + "Variables map can't be empty!");
            return;
        }
        if (variables.isEmpty()) {
            return;
        }
        if (mBlockVariables == null) {
            mBlockVariables = new ArrayList<>();
        }
        mBlockVariables.add(new Block(name, variables, filename));
    }

    private class Block {
        public String mName;
        public List<Map<String, String>> mVariables;
        public String mFileName;

        public Block(String blockName, List<Map<String, String>> blockVars, String blockFile) {
            mName = blockName;
            // Keeps the caller's list itself, so changes to it before parse show in the output.
            mVariables = blockVars;
            mFileName = blockFile;
        }
    }
}
