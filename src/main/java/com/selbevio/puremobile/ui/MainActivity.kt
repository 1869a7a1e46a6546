/*
 * Forwards each lifecycle step, permission answer and menu choice to MainPresenter, which drives
 * the screen back through setConnectButtonText.
 */
package com.selbevio.puremobile.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import com.selbevio.puremobile.R
import com.selbevio.puremobile.ui.listener.Listener

/**
 * The one screen: a connect button whose text shows the status, and the options menu. Everything
 * it receives is handed to MainPresenter.
 */
class MainActivity : AppCompatActivity(), Listener {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    // A tap lets the service connect to a reader in range within the next 2 s.
    findViewById<Button>(R.id.connect_button)!!.setOnClickListener { MainPresenter.onConnectClicked() }
    MainPresenter.attachView(this)
  }

  override fun onStart() {
    super.onStart()
    MainPresenter.onStart()
  }

  override fun onResume() {
    super.onResume()
    MainPresenter.onResume()
  }

  /**
   * Pause and stop reach the presenter before the superclass call, the reverse of start and
   * resume, so the presenter acts while the activity is still in its earlier state.
   */
  override fun onPause() {
    MainPresenter.onPause()
    super.onPause()
  }

  override fun onStop() {
    MainPresenter.onStop()
    super.onStop()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The presenter takes the grant results boxed as an Array<Int>, so the IntArray is converted;
    // an empty array stays empty.
    MainPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults.toTypedArray())
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.main, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    MainPresenter.onMenuItemSelected(item.itemId)
    // Every item is reported handled, whatever its id.
    return true
  }

  fun setConnectButtonText(resId: Int) {
    // The button is looked up on each call rather than kept in a field.
    findViewById<Button>(R.id.connect_button)!!.setText(resId)
  }
}
