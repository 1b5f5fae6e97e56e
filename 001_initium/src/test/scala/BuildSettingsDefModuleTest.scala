/*
 * Builds the unmanagedBase setting against a fixed baseDirectory and checks that it resolves to a
 * "lib" directory beneath it.
 */
import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sbt.internal.DslEntry.DslSetting
import sbt.{Def, Keys, Scope}

class BuildSettingsDefModuleTest {
  @Test
  def unmanagedBaseIsLibUnderBaseDirectory(): Unit = {
    val base = new File("project-root")
    val DslSetting(entry) = BuildSettingsDefModule.unmanagedBaseSetting
    // The baseDirectory binding is prepended so the extracted settings can derive from it, and
    // each scope delegates only to itself.
    val settings = Def.make((Keys.baseDirectory := base) +: entry.settings)(
      scope => Seq(scope), _ => Nil, Def.showFullKey)
    assertEquals(Some(new File(base, "lib")), settings.get(Scope.ThisScope, Keys.unmanagedBase.key))
  }
}
