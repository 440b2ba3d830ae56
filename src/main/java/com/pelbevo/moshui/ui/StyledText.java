/*
 * Turns post text with inline markup into clickable styled text and turns such styled text back
 * into markup. parse decodes the HTML, scans it with one combined pattern for topic, mention, note
 * and URL markup, and builds a SpannableStringBuilder in which each match is replaced by a short
 * label carrying a click span. reverse undoes this by putting back the markup stored on each
 * TweetSpan, then wraps any remaining #...# text as topic markup. The build helpers produce the
 * same markup that the patterns match.
 */
package com.pelbevo.moshui.ui;

import static com.pelbevo.moshui.util.LogUtils.LOGE;
import static com.pelbevo.moshui.util.LogUtils.LOGI;
import static com.pelbevo.moshui.util.LogUtils.makeLogTag;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Topic;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.widget.SafeURLSpan;
import com.pelbevo.moshui.widget.TweetSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyledText {

    public static final String TAG = makeLogTag(StyledText.class);
    
    public static final String PATTERN_AT = "(\\[AT (.+?)\\](.+?)\\[/AT\\])";
    public static final String PATTERN_TOPIC = "(\\[T\\](.+?)\\[/T\\])";
    public static final String PATTERN_REVERSE_TOPIC = "(#(.+?)#)";
    public static final String PATTERN_NOTE = "(\\[N p=(\\d+?)\\](.+?)\\[/N\\])";
    /**
     * A URL matches anywhere in the decoded text.
     */
    public static final String PATTERN_URL = "((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";
    
    /**
     * Groups in the combined pattern: topic 1 (whole) and 2 (title); mention 3 (whole), 4 (login
     * name) and 5 (screen name); note 6 (whole), 7 (id) and 8 (text); URL 9 (whole) and 10
     * (scheme).
     */
    public static final Pattern PATTERN = Pattern.compile(PATTERN_TOPIC
            + "|" + PATTERN_AT + "|" +
            PATTERN_NOTE + "|" + PATTERN_URL);
    
    public static final Pattern REVERSE_PATTERN = Pattern.compile(PATTERN_REVERSE_TOPIC);
    
    /**
     * Copies the unmatched text between matches unchanged and appends a label with its span for
     * each match, so the spans' positions in the result follow the order of the matches.
     */
    public static SpannableStringBuilder parse(String tweet, final Context context) {
        
        // The input is HTML-decoded twice, so entity-escaped markup such as "&amp;lt;" also
        // becomes plain text before matching. Newlines are first turned into an escaped break tag
        // that survives the first pass and becomes a line break on the second.
        String text = Html.fromHtml(Html.fromHtml(tweet.replace("\n", "&lt;br/>")).toString()).toString();
        Matcher m = PATTERN.matcher(text);
        // End of the decoded text already copied into ssb; it moves only when a match is turned
        // into a span.
        int t = 0;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        while (m.find()) {
            ClickableSpan span = null;
            String label = null;
            // Only the groups of the alternative that matched are non-null, and TextUtils.isEmpty
            // treats null as empty, so this chain picks the matched kind; for example
            // "[T]cats[/T]" is shown as "#cats#".
            if (!TextUtils.isEmpty(m.group(2))) {
                label = "#" + m.group(2) + "#";
                final String title = m.group(2);
                span = new TweetSpan() {
                    @Override
                    public void onClick(View widget) {
                        Topic topic = new Topic();
                        topic.title = title;
                        IntentUtils.gotoTopic(topic, context);
                    }
                };
                ((TweetSpan) span).setOriginalText(m.group(1));
            } else if (!TextUtils.isEmpty(m.group(4))) {
                label = "@" + m.group(5);
                final String screenName = m.group(5);
                span = new TweetSpan() {
                    @Override
                    public void onClick(View widget) {
                        User user;
                        // Tapping your own name opens the stored current user; any other name
                        // opens a User that has only the screen name set.
                        if (screenName.equals(App.getMe().screen_name)) {
                            user = App.getMe();
                        } else {
                            user = new User();
                            user.screen_name = screenName;
                        }

                        IntentUtils.gotoUser(user, context);
                    }
                };
                ((TweetSpan) span).setOriginalText(m.group(3));
            } else if (!TextUtils.isEmpty(m.group(7))) {
                // A note is shown as its text with one space on each side; group 7 holds only
                // digits, which is what the Integer.valueOf call below relies on.
                label = " " + m.group(8) + " ";
                final String noteId = m.group(7);
                span = new TweetSpan() {
                    @Override
                    public void onClick(View widget) {
                        IntentUtils.gotoNote(Integer.valueOf(noteId), context);
                    }
                };
                ((TweetSpan) span).setOriginalText(m.group(6));
            } else if (!TextUtils.isEmpty(m.group(9))) {
                label = m.group(9);
                // A URL gets a SafeURLSpan rather than a TweetSpan, so reverse skips it and the
                // URL stays as it was typed.
                span = new SafeURLSpan(label);
            }

            if (span != null) {
                ssb.append(text.substring(t, m.start())).append(label);
                // The span covers only the label just appended, from ssb.length() - label.length()
                // to the end.
                ssb.setSpan(span, ssb.length() - label.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                t = m.end();
            } else {
                // The match is logged and not consumed, so its text is copied as plain text with
                // the next segment or with the tail.
                LOGE(TAG, "bad escape symbol: "
                        + text.substring(m.start(), m.end()));
            }
        }

        // Adds the text after the last converted match, or the whole text if nothing was
        // converted.
        ssb.append(text.substring(t));
        return ssb;
    }

    /**
     * Replaces each TweetSpan label with its stored markup, taking the spans in the order getSpans
     * returns them. Text outside the spans, including URLs, is copied unchanged.
     */
    public static String reverse(Spannable spanned) {
        StringBuilder sb = new StringBuilder();
        TweetSpan[] spans = spanned.getSpans(0, spanned.length(),
                TweetSpan.class);
        int index = 0;
        for (TweetSpan span : spans) {
            int spanStart = spanned.getSpanStart(span);
            sb.append(spanned.subSequence(index, spanStart));
            sb.append(span.getOriginalText());
            index = spanned.getSpanEnd(span);
        }
        sb.append(spanned.subSequence(index, spanned.length()));
        String result = sb.toString();
        // Topic labels have already been restored as markup at this point, so only #...# that
        // remains in plain text is converted, for example "hi #cats#" becomes "hi [T]cats[/T]".
        result = reverseInt(result);
        LOGI(TAG, result);
        return result;
    }

    /**
     * Replaces each #...# match with [T]...[/T] around its inner text and copies the text between
     * matches unchanged.
     */
    private static String reverseInt(String text) {
        StringBuilder sb = new StringBuilder();
        Matcher m = REVERSE_PATTERN.matcher(text);
        int t = 0;
        while (m.find()) {
            String target = m.group(2);
            target = buildTopic(target);
            sb.append(text.substring(t, m.start())).append(target);
            t = m.end();
        }
        sb.append(text.substring(t));
        return sb.toString();
    }

    public static String buildUser(User user) {
        // The login name fills group 4 of PATTERN_AT and the screen name fills group 5, which is
        // the part parse shows and opens.
        return String.format("[AT %s]%s[/AT]", user.login_name, user.screen_name);
    }

    public static String buildTopic(Topic topic) {
        return String.format("[T]%s[/T]", topic.title);
    }
    
    public static String buildTopic(String topic) {
        return String.format("[T]%s[/T]", topic);
    }
}
