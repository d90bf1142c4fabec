package br.com.lanbero.qfome.activities

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.ui.perfil.AjudaFragment

/** Help, started from BaseActivity's menu. */
class AjudaActivity : PaginaActivity(R.string.ajuda, { AjudaFragment.newInstance() })
