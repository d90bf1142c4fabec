package br.com.lanbero.qfome.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.model.Notificacao
import br.com.lanbero.qfome.services.pegaHistoricoStatusPedido
import br.com.lanbero.qfome.util.NotificationCenterController
import br.com.lanbero.qfome.util.Util

/**
 * Answers the repeating "STATUS_PEDIDO_LISTENER" alarm (HomeFragment, MainActivity): asks the
 * server for the status of each order in progress and, for each one that changed, stores the new
 * status, saves and posts a notification that opens the order, and lets the open screens refresh.
 * Orders whose status is unchanged, and requests that fail, leave everything as it was.
 */
class StatusPedidoReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val db = DataSource.getInstance(context)
        val pedidos = db.pedidosAbertos
        if (pedidos.isEmpty()) return

        // The replies arrive after onReceive returns: the broadcast stays open until the last one.
        val resultado = goAsync()
        var pendentes = pedidos.size
        val respondeu = { if (--pendentes == 0) resultado?.finish() }

        pedidos.forEach { pedido ->
            pegaHistoricoStatusPedido(pedido.id, { json ->
                val status = json?.get("status_pedido")?.asInt
                if (status != null && status != pedido.statusPedido.status) {
                    pedido.setStatusPedido(status)
                    db.savePedido(pedido)

                    val estabelecimento = db.getEstabelecimento(pedido.idEstabelecimento)
                    val notificacao = Notificacao(
                        pedido.getTituloNotificacaoStatus(estabelecimento?.nome ?: ""),
                        pedido.getDescricaoNotificacaoStatus(context),
                        estabelecimento?.urlLogo ?: ""
                    )
                    notificacao.idPedido = pedido.id
                    db.saveNotificacao(notificacao)
                    Util.geraNotification(context, notificacao.titulo, notificacao.descricao, pedido.id)

                    NotificationCenterController.atualizaNotificacoes()
                    NotificationCenterController.mostraAcompanhamento()
                }
                respondeu()
            }, { _, _ -> respondeu() })
        }
    }
}
