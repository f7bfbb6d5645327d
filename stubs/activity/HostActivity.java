package activity;

import android.app.Activity;

/**
 * HostActivity — заглушка.
 *
 * <p>Стоит вместо {@code Activity} встраивания Flutter, на которой движок
 * рисует интерфейс; самого движка здесь нет, поэтому это обычная
 * {@link Activity}.
 */
public class HostActivity extends Activity {}
