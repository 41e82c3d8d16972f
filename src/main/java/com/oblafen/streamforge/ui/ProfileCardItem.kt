package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.auth.AccountState

// List item wrapping the account summary in a card on the panel colour.
internal class ProfileCardItem(private val accountState: AccountState) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // The card's content lambda runs in a ColumnScope, which is passed on to ProfileCardContent as
    // this.
    Card (
      colors = CardDefaults.cardColors(containerColor = Panel),
      content = {
        ProfileCardContent(accountState)(this)
      },
    )
  }
}
