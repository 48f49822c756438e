/*
 * Holds the fixed pieces of a debug log screen as composable lambdas stored in fields: a two-line
 * header, back and clear icons, search field decorations, and the contents of two copy buttons.
 * Each field is created once with the object. Callers pass these shared instances wherever a slot
 * lambda is expected.
 */
package com.example.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsDebugMenu {
  @JvmField
  val debugPanelHeader: (@Composable () -> Unit) = {
      Column {
          // Column stacks a bold 18 sp title above a 12 sp subtitle in the theme's secondary
          // color.
          Text(
              text = "Панель отладки Zenup",
              fontSize = 18.sp,
              fontWeight = FontWeight.Bold
          )
          Text(
              text = "Логирование API и ошибок клиента",
              color = MaterialTheme.colorScheme.secondary,
              fontSize = 12.sp
          )
      }
  }
  @JvmField
  val backIcon: (@Composable () -> Unit) = {
      Icon(
          Icons.Default.ArrowBack,
          contentDescription = "Назад"
      )
  }
  @JvmField
  val clearLogIcon: (@Composable () -> Unit) = {
      Icon(
          Icons.Default.DeleteSweep,
          contentDescription = "Очистить всё"
      )
  }
  @JvmField
  val searchPlaceholder: (@Composable () -> Unit) = {
      Text(text = "Поиск в логах...")
  }
  /**
   * A null content description marks this icon as decorative, so accessibility services skip it.
   */
  @JvmField
  val searchIcon: (@Composable () -> Unit) = {
      Icon(
          Icons.Default.Search,
          null,
          modifier = Modifier.size(18.dp)
      )
  }
  @JvmField
  val clearSearchIcon: (@Composable () -> Unit) = {
      Icon(
          Icons.Default.Clear,
          contentDescription = "Очистить поиск"
      )
  }
  /**
   * The RowScope receiver means this only fits a Row-based slot, such as a button's content. The
   * icon has no description because the text beside it already labels the action.
   */
  @JvmField
  val copyButtonContent: (@Composable RowScope.() -> Unit) = {
      Icon(
          Icons.Default.ContentCopy,
          contentDescription = null,
          modifier = Modifier.size(16.dp)
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text("Скопировать", fontSize = 12.sp)
  }
  /**
   * This is a smaller variant of the copy content, with a 12 dp icon, a 4 dp gap and 11 sp text
   * instead of 16 dp, 6 dp and 12 sp.
   */
  @JvmField
  val copyLogButtonContent: (@Composable RowScope.() -> Unit) = {
      Icon(
          Icons.Default.ContentCopy,
          contentDescription = null,
          modifier = Modifier.size(12.dp)
      )
      Spacer(modifier = Modifier.width(4.dp))
      Text("Копировать лог", fontSize = 11.sp)
  }
}
