package probe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
  @Test public void res() {
    assertEquals("MKPF", RuntimeEnvironment.getApplication().getString(jp.go.pelvevo.mobile.R.string.app_name));
  }
}
