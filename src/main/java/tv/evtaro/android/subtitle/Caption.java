package tv.evtaro.android.subtitle;

/**
 * One subtitle: its text is shown from start to end. The lines of the text are joined with
 * "<br />", because the player shows it through Html.fromHtml, which keeps the SRT's own tags
 * (&lt;i&gt;, &lt;b&gt;, &lt;font&gt;).
 */
public class Caption {
    public Time start;
    public Time end;
    public String content = "";
}
